/*
 * Holds the string keys that name notification kinds, as compile-time constants usable in when
 * branches and annotations; matching against them is exact and case-sensitive.
 */
package com.renroria.base.utils.notifications

object NotificationTypes {
    const val UNKNOWN_NOTIFICATION = "unknown"
    const val FRIEND_REQUEST = "friend_request"
    const val NEW_FRIEND = "new_friend"
    const val APPROVED_FRIEND_REQUEST = "friend_request_approval"
    const val MESSAGE_NOTIFICATION = "message"
    /**
     * The value wording differs from the constant name, so match on the value, not a string built
     * from the name.
     */
    const val MESSAGE_STATUS_CHANGED = "message_state"
    const val CONVERSATION_UPDATE = "update_conversation"
    const val USER_DATA_CHANGED = "user_changed"
    const val RESET_CACHE = "reset_cache"
    const val REMOVE_DATA = "remove_data"
    const val UNLOCK_ITEM = "unlock_item"
    const val LOGGED_USER_UPDATE = "user_updated"
    const val GROUP_CREATED = "group_created"
    const val USER_LEFT_GROUP = "leave_group"
    const val DELETE_GROUP = "delete_group"
}
