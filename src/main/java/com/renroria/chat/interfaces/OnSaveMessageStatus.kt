/*
 * Callback that reports an audio message being played.
 */
package com.renroria.chat.interfaces

import com.core.base.database.models.AudioMessage

interface OnSaveMessageStatus {
    fun onMessagePlay(audioMessage: AudioMessage)
}
