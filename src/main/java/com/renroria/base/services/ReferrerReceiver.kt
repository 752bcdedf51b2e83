/*
 * Reads the "referrer" string extra from an incoming broadcast and stores it through
 * ReferrerUtils; a null intent or missing extra stores nothing.
 */
package com.renroria.base.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.core.base.utils.ReferrerUtils

class ReferrerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val referrer = intent?.getStringExtra("referrer")
        if (referrer != null) {
            ReferrerUtils.setReferrer(referrer)
        }
    }
}
