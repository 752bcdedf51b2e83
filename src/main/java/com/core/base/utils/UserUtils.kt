/*
 * Builds a User from the map's JSON "data" string, copying profile fields and an optional friend
 * status, and stamping the update time with the current UTC time.
 */
package com.core.base.utils

import com.core.base.database.models.User
import org.json.JSONObject

object UserUtils {
    fun getUserFromMap(map: Map<String, String>): User? {
        val user = User()
        val dataJson = JSONObject(map["data"])
        user.remotePhotoUrl = dataJson.getString("photo")
        user.name = dataJson.getString("name")
        user.userToken = dataJson.getString("user_token")
        user.username = dataJson.getString("username")

        if (dataJson.has("friend_status")) {
            user.friendStatus = (dataJson.getString("friend_status")).toInt()
        }
        user.setUpdateAt(
            Utils.getTimestamp(Utils.getCurrentTimeAndDateStringWithUTC()))

        // The null fallback leaves serverId unset when "user_id" is absent.
        val serverId = dataJson.optString("user_id", null)
        if (serverId != null) {
            user.serverId = serverId.toLong()
        }

        return user
    }
}
