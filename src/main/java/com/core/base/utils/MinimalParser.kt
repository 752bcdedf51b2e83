/*
 * Single shared parser that pulls only the message text out of a response parsed by its base
 * class.
 */
package com.core.base.utils

import com.core.base.utils.api.BaseApiResponseParser

class MinimalParser private constructor() : BaseApiResponseParser() {

    fun getMessage(): String {
        // Reads the base parser's current JSON object, so the result reflects whatever response
        // was last parsed into this shared instance.
        return this.mResponseJsonObj.getString("message")
    }

    companion object {

        private val instance : MinimalParser = MinimalParser()

        fun getInstance(): MinimalParser {
            return instance
        }
    }
}
