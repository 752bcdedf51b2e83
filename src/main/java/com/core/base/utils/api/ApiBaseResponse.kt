/*
 * Base result of an API call: a success flag and a message.
 */
package com.core.base.utils.api

open class ApiBaseResponse(val success: Boolean,
                           val message: String)
