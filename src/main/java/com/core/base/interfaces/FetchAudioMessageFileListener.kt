/*
 * Callback contract that maps an audio message to a file, or to null.
 */
package com.core.base.interfaces

import com.core.base.database.models.AudioMessage
import java.io.File

interface FetchAudioMessageFileListener {
    fun fetchAudioMessageFile(audioMessage: AudioMessage): File?
}
