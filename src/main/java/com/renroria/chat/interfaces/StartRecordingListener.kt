/*
 * Single callback that StartRecordingTask invokes after its delay.
 */
package com.renroria.chat.interfaces

interface StartRecordingListener {
    fun startRecord()
}
