/*
 * Shared string keys, such as status, message, error and url, plus two ready-made user-facing
 * texts for a missing connection and for a generic failure.
 */
package com.core.base.utils

object GeneralConstants
{
    const val STATUS = "status"
    const val MESSAGE = "message"
    const val ERROR = "error"
    const val TITLE = "title"
    const val FINISH = "finish"
    const val TYPE = "type"
    const val ACTION = "action"
    const val URL = "url"
    const val HTML = "html"
    const val SELECT_ONLY = "select_only"
    const val FAILED_VALIDATION = "failed_validation"
    const val SUCCESS = "success"

    const val NO_INTERNET_CONNECTION: String = "No internet connection!"
    const val SOMETHING_WENT_WRONG_ERROR: String = "Upss, something went wrong! Please try again later."
}
