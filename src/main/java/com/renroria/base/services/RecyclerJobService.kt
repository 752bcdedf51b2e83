/*
 * Scheduled job that runs off the main thread and walks the provider's oldest audio messages. For
 * each message older than LIMIT_TIME_DAYS, it removes the local audio file first and deletes the
 * database record only when that removal succeeds. It then reports the job finished and asks for a
 * reschedule.
 */
package com.renroria.base.services

import android.app.job.JobParameters
import android.app.job.JobService

import com.core.base.providers.local.AudioMessageDataProvider
import com.core.base.utils.Utils
import com.renroria.base.utils.audio.AudioFileHelperManager

import java.util.concurrent.TimeUnit

class RecyclerJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        // The deletions run on their own thread, so the main thread is not blocked by them.
        Thread { deleteOldAudioMessages(params) }.start()
        // Returning true tells the system the work continues on the thread until jobFinished is
        // called.
        return true
    }

    private fun deleteOldAudioMessages(jobParameters: JobParameters?) {

        val currentTimeMillis = Utils.getCurrentTimeAndDateWithUTC().time

        for (audioMessage in AudioMessageDataProvider.getInstance().oldestAudioMessages) {
            val createdAt = audioMessage.createdAt

            // Whole days are counted by truncation, so with a limit of 1 a message is deleted only
            // at 48 hours or more: 47 hours gives 1 day, which is not greater than 1, and the
            // message is kept.
            if (TimeUnit.MILLISECONDS.toDays(currentTimeMillis - createdAt) > LIMIT_TIME_DAYS) {
                if (AudioFileHelperManager.getInstance().removeFile(audioMessage.getSubDir(), audioMessage.recordLocalFileName)) {
                    AudioMessageDataProvider.getInstance().deleteAudioMessage(audioMessage)
                }
            }
        }

        jobFinished(jobParameters, true)
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }

    companion object {
        const val LIMIT_TIME_DAYS = 1
    }
}
