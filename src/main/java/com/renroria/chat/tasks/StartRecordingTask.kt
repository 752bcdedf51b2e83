/*
 * Waits 200 ms on a background thread, then calls startRecord there on the first listener passed
 * to execute; an interrupt is only logged.
 */
package com.renroria.chat.tasks

import android.os.AsyncTask

import com.renroria.chat.interfaces.StartRecordingListener

class StartRecordingTask : AsyncTask<StartRecordingListener, Void, Void>() {
    override fun doInBackground(vararg params: StartRecordingListener?): Void? {
        try {
            Thread.sleep(200)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        params[0]?.startRecord()
        return null
    }
}
