/*
 * Collects the strings in the response's data.items array, in order. Parsers come only from the
 * nested builder.
 */
package com.core.base.parsers

import com.core.base.utils.api.BaseApiResponseParser
import org.json.JSONArray
import org.json.JSONObject

class UnlockItemsParser private constructor() : BaseApiResponseParser() {

    fun getItems(): ArrayList<String> {
        val items = ArrayList<String>()

        // The opt lookups mean a missing data object or items array gives an empty list instead of
        // an exception.
        if (mResponseJsonObj != null) {
            val data: JSONObject? = mResponseJsonObj.optJSONObject("data")
            val itemsArr: JSONArray? = data?.optJSONArray("items")

            itemsArr?.let { valid ->
                (0 until valid.length()).forEach { i -> items.add(valid.getString(i)) }
            }
        }
        return items
    }

    /**
     * The builder's constructor is private too, so builder().build() is the only way in, and each
     * build makes a new parser.
     */
    class UnlockItemsParserBuilder private constructor() {
        fun build(): UnlockItemsParser {
            return UnlockItemsParser()
        }

        companion object {
            fun builder(): UnlockItemsParserBuilder {
                return UnlockItemsParserBuilder()
            }
        }
    }
}
