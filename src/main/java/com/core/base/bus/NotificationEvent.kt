/*
 * Bus event type holding a single value, NOTIFICATION_NEW_MESSAGE.
 */
package com.core.base.bus

enum class NotificationEvent {
    NOTIFICATION_NEW_MESSAGE
}
