/*
 * Receives any broadcast and, when a context is present, schedules the daily audio cleanup job
 * through JobSchedulerUtils without checking the intent's action.
 */
package com.renroria.base.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.renroria.base.utils.JobSchedulerUtils

class RecyclerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null) {
            JobSchedulerUtils.scheduleJob(context)
        }
    }
}
