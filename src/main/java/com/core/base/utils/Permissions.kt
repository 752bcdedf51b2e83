/*
 * Request codes that tell apart location, contacts and message-sending permission results.
 */
package com.core.base.utils

object Permissions {

    const val PERMISSION_ACCESS_FINE_LOCATION : Int = 1
    const val PERMISSION_ACCESS_READ_CONTACTS : Int = 2
    const val PERMISSION_ACCESS_SEND_MESSAGE : Int = 3
}
