/*
 * Callbacks for pausing, playing and stopping chat audio playback.
 */
package com.renroria.chat.interfaces

interface OnChatPlayerListener {
    fun pause()
    fun play()
    fun stop()
}
