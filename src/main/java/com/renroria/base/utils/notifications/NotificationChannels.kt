/*
 * Compile-time ID and display-name pairs for four notification channels, matched by prefix, so
 * each ID stays fixed across builds.
 */
package com.renroria.base.utils.notifications

object NotificationChannels {
    const val DEFAULT_CHANNEL_ID = "default_1"
    const val NAME_DEFAULT_CHANNEL = "Default"
    const val CONVERSATIONS_CHANNEL_ID = "conversations_2"
    const val NAME_CONVERSATIONS_CHANNEL = "Conversations"
    const val GROUPS_CHANNEL_ID = "groups_3"
    const val NAME_GROUPS_CHANNEL = "Groups"
    const val FRIENDS_CHANNEL_ID = "friends_4"
    const val NAME_FRIENDS_CHANNEL = "Friends"
}
