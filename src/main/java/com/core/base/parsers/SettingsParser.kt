/*
 * Reads four notification and sound flags from the response's "data" object into a map keyed by
 * the same field names. The integer 1 becomes true and any other number false. A single shared
 * instance is exposed through getInstance.
 */
package com.core.base.parsers

import com.core.base.utils.api.BaseApiResponseParser
import org.json.JSONException
import org.json.JSONObject

class SettingsParser private constructor() : BaseApiResponseParser() {
    companion object {
        private val instance: SettingsParser = SettingsParser()

        @JvmStatic
        fun getInstance(): SettingsParser {
            return instance
        }
    }

    fun getSettings(): HashMap<String, Boolean> {
        val settings: HashMap<String, Boolean> = HashMap()

        if (mResponseJsonObj == null) {
            return settings
        }

        // Keys are set in order, so a JSONException on one field leaves earlier keys set and later
        // ones absent. For example, a missing group_message_notification gives a map with only the
        // first two entries, while a missing response gives an empty map.
        try {
            val data: JSONObject = mResponseJsonObj.getJSONObject("data")

            settings["friend_request_notification"] =
                data.getInt("friend_request_notification").equals(1)
            settings["new_message_notification"] =
                data.getInt("new_message_notification").equals(1)
            settings["group_message_notification"] =
                data.getInt("group_message_notification").equals(1)
            settings["headphone_sound"] =
                data.getInt("headphone_sound").equals(1)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return settings
    }
}
