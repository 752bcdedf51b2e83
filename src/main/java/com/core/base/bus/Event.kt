/*
 * Names the app-wide events posted on the Otto bus, and each constant carries a map of extra data
 * keyed by the constants in the companion.
 */
package com.core.base.bus

import java.util.HashMap

enum class Event {
    LOG_OUT,
    UPDATE_USER,
    RESET_CACHE,
    NEW_CONVERSATIONS_RECEIVED,
    NEW_CONVERSATION_RECEIVED,
    CONVERSATION_UPDATED,
    CONVERSATION_DATA_UPDATED,
    DELETE_CONVERSATIONS,
    DELETE_CONVERSATION,
    OLD_CONVERSATIONS_RECEIVED,
    LOAD_MORE_FRIENDS_PAGINATION,
    FRIEND_REQUEST,
    FRIEND_REQUEST_APPROVED,
    REFRESH_FRIENDS_LIST,
    USER_LEFT_GROUP,
    UNLOCKED_ITEMS,
    NEW_MESSAGES_RECEIVED,
    NEW_MESSAGE_RECEIVED,
    OLD_MESSAGES_RECEIVED,
    NEW_MESSAGE_NOTIFICATION_RECEIVED,
    MESSAGE_UPDATED,
    DELETE_MESSAGES,
    REFRESH_LIST_ELEMENTS,
    IAP_UPDATE_PURCHASES;

    /**
     * Each constant has one map, so every post of the same event reads and writes the same map
     * instance.
     */
    val values = HashMap<String, Any>()

    /**
     * These are the keys for entries placed in values.
     */
    companion object {
        const val TAG_ID = "id"
        const val TAG_MOVE_CONVERSATION_FIRST = "move_conversation_first"
        const val TAG_CONVERSATION_ID = "conversation_id"
        const val TAG_SERVER_ID = "server_id"
        const val TAG_SERVER_IDS = "server_ids"
        const val TAG_USER_ID = "user_id"
        const val TOTAL_PAGES = "total_pages"
    }

}
