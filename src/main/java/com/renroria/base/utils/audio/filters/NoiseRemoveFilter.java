/*
 * Smooths 16-bit little-endian samples with a moving average over window samples on each side. It
 * keeps the original sample where the average falls below 80% of it, then pulls each processed
 * value 15% toward zero. Reads come from the untouched input and writes go to a copy, so every
 * average uses unfiltered neighbours.
 */
package com.renroria.base.utils.audio.filters;

import android.util.Log;

public class NoiseRemoveFilter extends SoundFilter {

    private int window = 1;

    public NoiseRemoveFilter() {
    }

    public NoiseRemoveFilter(int window) {
        if (window <= 0) {
            window = 1;
            Log.w("NoiseRemoveFilter", "Window cannot be equal or smaller than 0");
        }
        this.window = window;

    }

    public void filter(byte[] input, int offset, int length) {
        byte[] result = input.clone();
        //go by samples
        int i = window * 2; //window size in bytes

        // The first and last window samples lack a full neighbourhood and pass through unchanged.
        for (; i < input.length - window * 2; i += 2) {


            int windowEstimate = 0;
            int controlWindow = i + window * 2;

            short sample = getSample(input, i);

            for (int k = i - window * 2; k <= controlWindow; k += 2) {
                windowEstimate += getSample(input, k);
            }

            int divide = window * 2 + 1;
            windowEstimate /= divide;
            short result16le = (short) (windowEstimate);
            float ratio = (float) result16le / (float) sample;

            // With window 1, neighbours 900, 1000 and 1100 average to 1000, giving a ratio of 1.0,
            // so the average is kept and then damped to 850.
            if (ratio < 0.8f) {
                result16le = sample;
            }

            // damp the value by 15% towards zero
            if (result16le < 0) {
                result16le += ((float) Math.abs(result16le)) * 0.15f;
            } else {
                result16le -= ((float) (result16le)) * 0.15f;
            }


            setSample(result, i, result16le);


        }

        System.arraycopy(result, 0, input, 0, input.length);
    }

}
