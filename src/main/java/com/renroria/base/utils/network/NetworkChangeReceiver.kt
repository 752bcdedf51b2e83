/*
 * Passes the status that NetworkChangeUtils derives from the context to NetworkUtils on each
 * broadcast, ignoring the intent.
 */
package com.renroria.base.utils.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.core.base.utils.api.NetworkUtils

class NetworkChangeReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        NetworkUtils.connectionStatusChanged(NetworkChangeUtils.getStatus(context))
    }
}
