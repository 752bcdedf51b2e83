package com.renroria.base.utils.audio.filters;

/**
 * Adds an echo that repeats and fades: each 16-bit sample gets the output sample from delay
 * samples earlier added to it, scaled by decay. For example, with a delay of 2 and a decay of 0.5,
 * the samples 100, 0, 0, 0, 0 become 100, 0, 50, 0, 25. The delay line lives in the filter, so
 * one filter run over several buffers keeps echoing across them. Sums are cast to short, so loud
 * input wraps around rather than clipping.
 */
public class EchoFilter extends SoundFilter {

    private final short[] mDelayBuffer;
    private int mDelayBufferPos = 0;
    private final float mDecay;

    public EchoFilter(int numDelaySamples, float decay) {
        // numDelaySamples must be positive. The delay line starts silent, so the first
        // numDelaySamples samples pass through unchanged.
        mDelayBuffer = new short[numDelaySamples];
        mDecay = decay;
    }

    @Override
    public void filter(byte[] input, int offset, int length) {
        // i advances two bytes, one 16-bit sample, per pass.
        for (int i = offset; i < offset + length; i += 2) {
            short oldSample = getSample(input, i);
            // The product is a float, and the cast truncates the sum toward zero. For example, 100
            // + 0.5 × 51 = 125.5 becomes 125.
            short newSample = (short) (oldSample + mDecay * mDelayBuffer[mDelayBufferPos]);
            setSample(input, i, newSample);

            // The echoed output, not the dry input, goes back into the delay line, so each echo
            // is echoed again.
            mDelayBuffer[mDelayBufferPos] = newSample;
            mDelayBufferPos++;
            if (mDelayBufferPos == mDelayBuffer.length) {
                mDelayBufferPos = 0;
            }
        }
    }
}
