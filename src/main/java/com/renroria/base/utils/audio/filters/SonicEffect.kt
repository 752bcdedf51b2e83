/*
 * Wraps the Sonic library to change the pitch, speed and rate of mono audio bytes at
 * AudioRecorder.SAMPLE_PER_SEC. It also offers a moving-average byte smoother.
 */
package com.renroria.base.utils.audio.filters

import com.renroria.base.utils.audio.AudioRecorder
import org.vinuxproject.sonic.Sonic

object SonicEffect {

    fun effect(data: ByteArray) {
    }

    fun applyEffect(
        data: ByteArray,
        pitch: Float = 1f,
        speed: Float = 1f,
        rate: Float = 1f,
        chordPitch: Boolean = false
    ): ByteArray {

        val sonicEffect = Sonic(AudioRecorder.SAMPLE_PER_SEC, 1)
        sonicEffect.speed = speed
        sonicEffect.pitch = pitch
        sonicEffect.rate = rate
        sonicEffect.setChordPitch(chordPitch)
        sonicEffect.putBytes(data, data.size)

        // If Sonic has produced nothing, the input array is returned unchanged; otherwise a new
        // array of twice availableBytes is allocated and filled by receiveBytes.
        val availableBytes = sonicEffect.availableBytes()
        if (availableBytes > 0) {
            val modifiedSamples = ByteArray(availableBytes * 2)
            sonicEffect.receiveBytes(modifiedSamples, availableBytes)
            return modifiedSamples
        }

        return data
    }

    /**
     * Copies the first and last windowSize/2 bytes unchanged. Each byte in between becomes the sum
     * of the signed bytes in data[i - windowSize/2, i + windowSize/2), divided by windowSize. For
     * example, windowSize 4 sums data[i-2..i+1] and divides by 4.
     */
    fun removeNoise(data: ByteArray, windowSize: Int): ByteArray {

        val denoised = ByteArray(data.size)

        for (i in 0 until windowSize / 2) {
            denoised[i] = data[i]
        }

        for (i in windowSize / 2 until denoised.size - windowSize / 2 - 1) {
            var summ = 0
            for (j in i - windowSize / 2 until i + windowSize / 2) {
                summ += data[j]
            }
            denoised[i] = (summ / windowSize).toByte()
        }

        for (i in denoised.size - windowSize / 2 until denoised.size) {
            denoised[i] = data[i]
        }

        return denoised
    }
}
