package com.renroria.base.utils

import com.core.base.utils.api.ApiUtils
import com.facebook.GraphResponse

object FacebookParseUtils {

    /**
     * Turns the Graph answer of "/{user-id}/friends" ({"data": [{"id": ..., "name": ...}, ...]})
     * into the parameters of the fb-friends request: the friends' Facebook ids as fb_friends[0],
     * fb_friends[1], ... An answer without data gives an empty map.
     */
    @JvmStatic
    fun getFriendsListFromGraphRequest(response: GraphResponse?): HashMap<String, String> {
        val friendsIds = ArrayList<String>()
        val friends = response?.jsonObject?.optJSONArray("data")
        if (friends != null) {
            for (i in 0 until friends.length()) {
                // optString gives an empty string for a missing id. Skipped entries leave no gap,
                // because the next id takes the next index.
                val id = friends.optJSONObject(i)?.optString("id")
                if (!id.isNullOrEmpty()) {
                    friendsIds.add(id)
                }
            }
        }
        return ApiUtils.generateArrayParams("fb_friends", friendsIds)
    }
}
