/*
 * Shared helpers for the sampler: a main-looper Handler, a single-thread executor that runs
 * downsampling jobs one at a time, and byte utilities.
 */
@file:JvmName("SamplerKt")

package rm.com.audiowave

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

val MAIN_THREAD: Handler = Handler(Looper.getMainLooper())

val SAMPLER_THREAD: ExecutorService = Executors.newSingleThreadExecutor()

fun ByteArray.paste(other: ByteArray): ByteArray {
    if (isEmpty()) return byteArrayOf()
    var iterator = 0
    for (byte in this) {
        // Slots past the end of other keep their own byte, turned into its absolute value.
        this[iterator] = if (iterator in 0..other.lastIndex) other[iterator] else byte.abs
        iterator++
    }
    return this
}

val Byte.abs: Byte
    get() {
        // -128 has no positive Byte counterpart, so it maps to 127.
        if (this == Byte.MIN_VALUE)
            return Byte.MAX_VALUE
        return if (this in (Byte.MIN_VALUE + 1)..0) (-this).toByte() else this
    }
