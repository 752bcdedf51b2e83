/*
 * Pairs a view interface that shows blocked users or removes one with an action interface that
 * loads them or unblocks one.
 */
package com.core.block

import com.core.base.database.models.User
import com.core.base.utils.BaseView

class BlockedUsersContract {

    interface View : BaseView {
        fun showBlockedUsers(blockedUsers: ArrayList<User>?)

        fun removeUserFromList(user: User)
    }

    interface ViewAction {
        fun loadUsers()

        fun unblockUser(user: User)
    }
}
