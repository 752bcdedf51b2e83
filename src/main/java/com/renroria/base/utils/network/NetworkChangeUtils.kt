package com.renroria.base.utils.network

import android.content.Context
import android.net.ConnectivityManager

import com.core.base.utils.api.NetworkUtils

object NetworkChangeUtils {

    /**
     * Reads the active network from the system: wifi, any other connected network counts as
     * mobile, and a null context or no connected network gives NO_CONNECTION.
     */
    fun getStatus(context: Context?): NetworkUtils.NetworksStatus {
        // A null context gives a null manager, which ends in NO_CONNECTION. activeNetworkInfo
        // needs the ACCESS_NETWORK_STATE permission.
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetwork = connectivityManager?.activeNetworkInfo

        // A network that is present but not yet connected counts as none.
        if (activeNetwork == null || !activeNetwork.isConnected) {
            return NetworkUtils.NetworksStatus.NO_CONNECTION
        }

        return if (activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
            NetworkUtils.NetworksStatus.WIFI_CONNECTION
        } else {
            NetworkUtils.NetworksStatus.MOBILE_CONNECTION
        }
    }
}
