/*
 * Pulls the list of unlocked items from the server for an authenticated user and merges it into
 * local storage through UnlockUtils; errors are only logged and nothing is returned to a caller.
 */
package com.core.base.providers.remote

import com.core.base.parsers.UnlockItemsParser
import com.core.base.utils.UnlockUtils
import com.core.base.utils.api.Api
import com.core.base.utils.api.GenericCallback
import com.core.base.utils.auth.UserAuth
import java.util.HashMap

object UnlockSyncDataProvider {
    fun fetchUnlockedItems() {
        // There is no connection check here; the request is sent whenever the user is
        // authenticated.
        if (!UserAuth.getInstance().isAuthenticated) return

        val callback: GenericCallback<String> = object : GenericCallback<String> {
            override fun success(result: String?) {
                // A fresh parser is built for each reply, so replies share no parser state.
                val parser = UnlockItemsParser.UnlockItemsParserBuilder.builder().build()
                parser.parse(result)
                if(parser.isSuccess) {
                    val unlockedItems = parser.getItems()
                    // Only save when the server reports an item that is not unlocked locally yet
                    var serverSaysIAmBehind = false
                    for (item in unlockedItems) {
                        if (!UnlockUtils.isItemUnlocked(item)) {
                            serverSaysIAmBehind = true
                            break
                        }
                    }
                    // The whole server list is saved once any item is missing locally; if all are
                    // already unlocked, or the list is empty, nothing is written.
                    if (serverSaysIAmBehind)
                        UnlockUtils.saveUnlockedItems(unlockedItems)
                }
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()
            }
        }
        Api.getInstance().getUnlockedItems(HashMap(), callback)
    }
}
