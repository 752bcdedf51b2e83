/*
 * Groups two single-method callbacks, each handing over the User to be blocked or unblocked.
 */
package com.renroria.block.interfaces

import com.core.base.database.models.User

class BlockUsersListeners {
    interface OnBlockUserListener {
        fun blockUser(user: User)
    }

    interface OnUnblockUserListener {
        fun unblockUser(user: User)
    }
}
