/*
 * Applies a chosen voice effect, in place, to a recording held as a list of byte chunks. filter
 * flattens all the chunks into one array and passes it to the effect for the filter type. It then
 * copies the result back chunk by chunk, so every chunk keeps its original size. The effects
 * combine SonicEffect.applyEffect with the RobotFilter, EchoFilter and NoiseRemoveFilter classes.
 * getFilterName gives the display name for each type from the app's string resources.
 */
package com.renroria.base.utils.audio.filters

import com.core.base.utils.filters.FilterTypes
import com.renroria.R
import com.renroria.RenroRiaApp

import java.util.ArrayList

object FiltersUtils {

    fun filter(record: ArrayList<ByteArray>, filterType: Int = FilterTypes.NO_FILTER) {

        // NO_FILTER returns before any copying and leaves the chunks untouched.
        if (filterType == FilterTypes.NO_FILTER) return

        // Total length of all chunks, which sizes the flat array; for example, chunks of 3 and 5
        // bytes give 8.
        var recordSize = 0
        for (i in record.indices) {
            recordSize += record[i].size
        }

        var recordFullBytesArray = ByteArray(recordSize)

        var byteIdx = 0
        for (i in record.indices) {
            for (j in 0 until record[i].size) {
                recordFullBytesArray[byteIdx] = record[i][j]
                byteIdx++
            }
        }

        recordFullBytesArray = when (filterType) {
            FilterTypes.CHIPMUNK_FILTER -> chipmunkFilter(recordFullBytesArray)
            FilterTypes.DEATH_FILTER -> deadFilter(recordFullBytesArray)
            FilterTypes.ROBOT_FILTER -> robotFilter(recordFullBytesArray)
            FilterTypes.CAVE_FILTER -> caveFilter(recordFullBytesArray)
            else -> recordFullBytesArray
        }

        // Writes back exactly recordSize bytes in the original chunk layout; with chunks of 3 and
        // 5 bytes, flat bytes 0..2 go to the first chunk and 3..7 go to the second, and any effect
        // output past recordSize is not copied.
        byteIdx = 0
        for (i in record.indices) {
            for (j in 0 until record[i].size) {
                record[i][j] = recordFullBytesArray[byteIdx]
                byteIdx++
            }
        }
    }

    private fun chipmunkFilter(recordFullBytesArray: ByteArray): ByteArray {

        return SonicEffect.applyEffect(
            data = recordFullBytesArray,
            pitch = 1.8f,
            speed = 1f,
            rate = 1f,
            chordPitch = false
        )
    }

    private fun deadFilter(recordFullBytesArray: ByteArray): ByteArray {
        return SonicEffect.applyEffect(
            data = recordFullBytesArray,
            pitch = .75f,
            speed = 1f,
            rate = 1f,
            chordPitch = false
        )
    }

    private fun robotFilter(recordFullBytesArray: ByteArray): ByteArray {
        var resultArray = recordFullBytesArray

        // The return values of these calls, if any, are ignored, so only the changes they make to
        // resultArray itself reach the Sonic pass.
        RobotFilter().filter(resultArray)

        NoiseRemoveFilter(3).filter(resultArray)

        resultArray = SonicEffect.applyEffect(
            data = resultArray,
            pitch = 1f,
            speed = 1f,
            rate = 1f,
            chordPitch = false
        )

        return resultArray
    }

    private fun caveFilter(recordFullBytesArray: ByteArray): ByteArray {
        var resultArray = recordFullBytesArray

        // Follows the same pattern as robotFilter: echo, then noise removal on the shared array,
        // then a Sonic pass with every parameter at 1.
        EchoFilter(2400, 0.2f).filter(resultArray)

        NoiseRemoveFilter(2).filter(resultArray)

        resultArray = SonicEffect.applyEffect(
            data = resultArray,
            pitch = 1f,
            speed = 1f,
            rate = 1f,
            chordPitch = false
        )

        return resultArray
    }

    fun getFilterName(filter: Int): String {
        return when (filter) {
            FilterTypes.CHIPMUNK_FILTER -> RenroRiaApp.getAppContext().getString(R.string.filter_chipmunk)
            FilterTypes.DEATH_FILTER -> RenroRiaApp.getAppContext().getString(R.string.filter_death)
            FilterTypes.ROBOT_FILTER -> RenroRiaApp.getAppContext().getString(R.string.filter_robot)
            FilterTypes.CAVE_FILTER -> RenroRiaApp.getAppContext().getString(R.string.filter_cave)
            else -> RenroRiaApp.getAppContext().getString(R.string.filter_normal)
        }
    }
}
