/*
 * Builds a sample approved-friend User with a fixed name and username and a token from
 * Utils.generateToken() on each call.
 */
package com.core.base.utils.seeds

import com.core.base.database.models.User
import com.core.base.utils.Utils

object UserSeed {

    fun user(): User {
        val user = User()

        user.name = "Jane"
        user.username = "jane.doe"
        user.friendStatus = User.FRIEND_STATUS_APPROVED
        user.userToken = Utils.generateToken()

        return user
    }
}
