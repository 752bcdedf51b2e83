/*
 * Defines fixed integer ids for the notification categories, numbered 1 to 8, with 1 used for
 * unknown notifications.
 */
package com.renroria.base.utils.notifications

object NotificationId {
    const val UNKNOWN_NOTIFICATION = 1
    const val FRIEND_REQUEST_NOTIFICATION = 2
    const val APPROVED_FRIEND_REQUEST_NOTIFICATION = 3
    const val MESSAGE_NOTIFICATION = 4
    const val GROUP_CREATED_NOTIFICATION = 5
    const val GROUP_DELETED_NOTIFICATION = 6
    const val USER_LEFT_GROUP_NOTIFICATION = 7
    const val NEW_FRIEND_NOTIFICATION = 8
}
