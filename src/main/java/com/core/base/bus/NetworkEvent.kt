/*
 * This is a bus event whose one value makes SyncDataUtils start a sync pass.
 */
package com.core.base.bus

enum class NetworkEvent {
    CONNECTION_STATUS_CHANGED
}
