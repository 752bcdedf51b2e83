/*
 * Holds the last reported connection status, which starts at NO_CONNECTION. Each update stores the
 * new status before posting CONNECTION_STATUS_CHANGED on the bus.
 */
package com.core.base.utils.api

import com.core.base.bus.BusProvider
import com.core.base.bus.NetworkEvent

object NetworkUtils {
    var connectionStatus: NetworksStatus = NetworksStatus.NO_CONNECTION
        private set

    fun connectionStatusChanged(connectionStatus: NetworksStatus) {
        this.connectionStatus = connectionStatus
        BusProvider.getBus().post(NetworkEvent.CONNECTION_STATUS_CHANGED)
    }

    enum class NetworksStatus {
        WIFI_CONNECTION, NO_CONNECTION, MOBILE_CONNECTION
    }
}
