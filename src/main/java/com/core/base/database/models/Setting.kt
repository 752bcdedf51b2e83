/*
 * Holds only string keys for notification and headphone sound settings; the class itself has no
 * state.
 */
package com.core.base.database.models

class Setting {

    companion object {
        const val FRIEND_REQUEST_NOTIFICATION_SETTING = "friend_request_notification"
        const val GROUP_NOTIFICATION_SETTING = "group_message_notification"
        const val MESSAGES_NOTIFICATION_SETTING = "new_message_notification"
        const val PROXIMITY_SETTING = "headphone_sound"
    }

}
