/*
 * Appends a list of friends, fixed when the handler is built, to the end of the members adapter.
 */
package com.renroria.groupinfo.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.core.base.database.models.User
import java.util.ArrayList

/**
 * Appends the given friends to the members already shown.
 */
class ShowMoreFriendsHandler(val fragment:GroupInfoFragment,private val moreFriends:ArrayList<User>, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message?) {
        // Nothing happens while the fragment has no members adapter.
        fragment.membersAdapter?.addMembers(moreFriends)
    }

}
