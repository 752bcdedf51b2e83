package rm.com.audiowave

import kotlin.math.floor
import kotlin.math.max

internal object Sampler {

    fun downSampleAsync(data: ByteArray, targetSize: Int, answer: (stored: ByteArray) -> Unit) {
        SAMPLER_THREAD.submit(Runnable { answer(downSample(data, targetSize)) })
    }

    fun downSample(data: ByteArray, targetSize: Int): ByteArray {
        val stored: ByteArray = ByteArray(targetSize)
        // Samples only about every tenth source byte per output slot. For example, 10000 bytes
        // into 100 slots gives 100 / 10 = 10, and the step is never below 1.
        val step: Int = max(floor((data.size / targetSize) / 10.0), 1.0).toInt()

        // Shorter input is copied in as is, and the remaining slots stay zero.
        if (targetSize >= data.size) {
            return stored.paste(data)
        }

        var count: Float = 0f
        var progress: Float = 0f
        var calculatedIndex: Int = 0
        var previous: Int = 0

        (0 until data.size step step).forEach { iterator ->
            calculatedIndex = ((iterator.toLong() * targetSize) / data.size).toInt()

            /**
             * One pass is made to collect [progress] value for each iteration
             * then [progress] is set as a value for [stored] based on index.
             * It writes averaged data.
             * [count] Used as mechanism for averaging..
             */

            if (previous == calculatedIndex) {
                count++
                progress += data[iterator].abs
            } else {
                stored[previous] = (progress / count).toInt().toByte()
                progress = data[iterator].abs.toFloat()
                count = 1f
                previous = calculatedIndex
            }
        }
        // The last slot has no next slot to flush it.
        stored[previous] = (progress / count).toInt().toByte()

        return stored
    }
}
