/*
 * Registers a periodic job with the system JobScheduler that runs RecyclerJobService once a day,
 * and only while the device is charging.
 */
package com.renroria.base.utils

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

import com.renroria.base.services.RecyclerJobService

object JobSchedulerUtils {

    /**
     * 24 × 60 × 60 × 1000 gives 86,400,000 milliseconds.
     */
    private const val ONE_DAY_INTERVAL = 86_400_000L // 1 Day

    fun scheduleJob(context: Context) {
        // The fixed job id 0 means scheduling again replaces the existing job instead of adding a
        // second one.
        val jobInfo =
                JobInfo.Builder(0, ComponentName(context, RecyclerJobService::class.java))
                        .setRequiresCharging(true)
                        .setPeriodic(ONE_DAY_INTERVAL)
                        .build()

        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.schedule(jobInfo)
    }
}
