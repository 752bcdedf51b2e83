/*
 * Turns each element of the response's "data" array into a User with the inherited getUser,
 * keeping array order, and exposes one shared instance.
 */
package com.core.base.parsers

import com.core.base.database.models.User
import org.json.JSONArray
import org.json.JSONException

class PeopleSuggestionsParser private constructor() : UsersParser() {
    companion object {
        @JvmField val instance: PeopleSuggestionsParser = PeopleSuggestionsParser()

        fun getInstance(): PeopleSuggestionsParser {
            return instance
        }
    }

    fun getSuggestedPeople(): ArrayList<User> {
        val suggestions: ArrayList<User> = ArrayList()

        if (mResponseJsonObj == null) return suggestions
        // A missing response gives an empty list. A JSONException stops the loop at the failing
        // element, so users parsed before it are still returned.
        try {
            val data: JSONArray = mResponseJsonObj.getJSONArray("data")
            val length: Int = data.length()
            (0 until length).forEach { i -> suggestions.add(getUser(data.getJSONObject(i))) }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return suggestions
    }
}
