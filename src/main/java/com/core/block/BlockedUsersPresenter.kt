/*
 * Runs the blocked-users list through one shared instance. loadUsers fetches the list from
 * UserSyncDataProvider and hands it to the attached view. unblockUser asks the provider to unblock
 * by the user's server id, then removes that user from the view. Results that arrive while no view
 * is attached are dropped.
 */
package com.core.block

import com.core.base.database.models.User
import com.core.base.providers.remote.UserSyncDataProvider
import com.core.base.utils.BasePresenter
import com.core.base.utils.ErrorTypes
import com.core.base.utils.api.GenericCallback

class BlockedUsersPresenter private constructor() : BasePresenter<BlockedUsersContract.View>(), BlockedUsersContract.ViewAction {

    companion object {
        private val instance = BlockedUsersPresenter()
        @JvmStatic fun getInstance() = instance
    }

    override fun loadUsers() {
        val callback = object : GenericCallback<ArrayList<User>> {
            override fun success(result: ArrayList<User>?) {
                if (isViewAttached()) {
                    view?.showBlockedUsers(result)
                }
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()
                // The stack trace is printed either way, but the generic error is shown only when
                // a view is attached.
                if (isViewAttached())
                    view?.showError(ErrorTypes.ERROR_SOMETHING_WENT_WRONG)
            }

        }
        UserSyncDataProvider.getBlockedUsersList(callback)
    }

    override fun unblockUser(user: User) {
        val callback = object : GenericCallback<Boolean> {
            override fun failure(error: Exception?) {
                error?.printStackTrace()
            }

            // The Boolean result is not checked, so any success callback removes the user from the
            // list.
            override fun success(success: Boolean) {
                if (isViewAttached()) {
                    view?.removeUserFromList(user)
                }
            }

        }
        UserSyncDataProvider.unblockUser(user.serverId, callback)
    }
}
