// Small working replacement for org.vinuxproject.sonic.Sonic (the Sonic library is not served by
// any registry here), written for the way SonicEffect calls it: it changes the speed and the pitch
// of 16-bit little-endian PCM (interleaved channels) given through putBytes; the result is read
// with availableBytes / receiveBytes.
//
// How: with tempo t = speed / pitch and resampling factor r = pitch * rate, the sound is first
// time-stretched by t without changing its pitch (WSOLA: Hann-windowed frames of 30 ms, overlap-add
// at half a frame, each frame taken within +-10 ms of its nominal place where it best continues the
// previous one), then resampled by r with a windowed-sinc interpolator (low-passed when r > 1).
// The output lasts input / (speed * rate) and sounds pitch * rate higher. A stage whose factor is 1
// passes the samples through unchanged. Samples are processed as soon as enough have arrived; the
// last few milliseconds stay buffered (there is no flush, which the callers don't use).
// setChordPitch is kept as a setting only: pitch is always shifted the one way described above.
package org.vinuxproject.sonic;

public class Sonic {

    private static final float EPSILON = 1e-4f;
    private static final int SINC_ZERO_CROSSINGS = 8;
    private static final int KERNEL_STEPS = 256;

    private final int mNumChannels;

    private float mSpeed = 1f;
    private float mPitch = 1f;
    private float mRate = 1f;
    private boolean mChordPitch;

    // Stage buffers, interleaved frames.
    private short[] mInput = new short[0];
    private int mInputFrames;
    private long mInputStart; // absolute frame index of mInput[0]
    private short[] mStretched = new short[0];
    private int mStretchedFrames;
    private short[] mOutput = new short[0];
    private int mOutputFrames;

    // Time-stretch (WSOLA) state.
    private final int mWindow;
    private final int mHop;
    private final int mSeek;
    private final float[] mHann;
    private final float[] mOverlap;
    private final double[] mTarget;
    private double[] mSearch = new double[0];
    private boolean mStretchStarted;
    private double mNominal; // nominal input position of the next frame
    private long mPrevious = -1; // input position of the previous frame

    // Resampler state: position of the next output frame, relative to mStretched[0], and the
    // half width of the interpolation kernel in frames.
    private boolean mResampleStarted;
    private double mResamplePosition;
    private int mHalf;
    private double[] mKernel;
    private double mKernelCutoff;

    public Sonic(int sampleRate, int numChannels) {
        mNumChannels = numChannels;
        mWindow = Math.max(8, (sampleRate * 30 / 1000) & ~1);
        mHop = mWindow / 2;
        mSeek = Math.max(1, sampleRate * 10 / 1000);
        mHann = new float[mWindow];
        for (int i = 0; i < mWindow; i++) {
            mHann[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / mWindow));
        }
        mOverlap = new float[mWindow * numChannels];
        mTarget = new double[mWindow];
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public float getPitch() {
        return mPitch;
    }

    public void setPitch(float pitch) {
        mPitch = pitch;
    }

    public float getRate() {
        return mRate;
    }

    public void setRate(float rate) {
        mRate = rate;
    }

    public void setChordPitch(boolean useChordPitch) {
        mChordPitch = useChordPitch;
    }

    /** Takes numBytes bytes of 16-bit little-endian samples and processes what it can. */
    public void putBytes(byte[] buffer, int numBytes) {
        int frames = numBytes / (2 * mNumChannels);
        mInput = ensure(mInput, (mInputFrames + frames) * mNumChannels);
        int at = mInputFrames * mNumChannels;
        for (int i = 0; i < frames * mNumChannels; i++) {
            mInput[at + i] = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
        }
        mInputFrames += frames;
        stretch();
        resample();
    }

    /** Bytes of processed sound ready to be read. */
    public int availableBytes() {
        return mOutputFrames * mNumChannels * 2;
    }

    /** Moves up to maxBytes bytes of processed sound into buffer; returns how many. */
    public int receiveBytes(byte[] buffer, int maxBytes) {
        int frames = Math.min(maxBytes / (2 * mNumChannels), mOutputFrames);
        int samples = frames * mNumChannels;
        for (int i = 0; i < samples; i++) {
            buffer[2 * i] = (byte) (mOutput[i] & 0xff);
            buffer[2 * i + 1] = (byte) ((mOutput[i] >> 8) & 0xff);
        }
        System.arraycopy(mOutput, samples, mOutput, 0, (mOutputFrames - frames) * mNumChannels);
        mOutputFrames -= frames;
        return samples * 2;
    }

    // ---- stage 1: tempo change without pitch change ----

    private void stretch() {
        double tempo = mSpeed / mPitch;
        if (!mStretchStarted && Math.abs(tempo - 1) < EPSILON) {
            mStretched = append(mStretched, mStretchedFrames, mInput, 0, mInputFrames);
            mStretchedFrames += mInputFrames;
            mInputStart += mInputFrames;
            mInputFrames = 0;
            return;
        }
        double analysisHop = mHop * tempo;
        int channels = mNumChannels;
        long keepFrom = mInputStart;
        while (true) {
            long inputEnd = mInputStart + mInputFrames;
            long nominal = Math.round(mNominal);
            long chosen;
            if (mPrevious < 0) {
                if (nominal + mWindow > inputEnd) {
                    break;
                }
                chosen = nominal;
                // Start as if the sound had been playing before, so it does not fade in.
                for (int i = 0; i < mHop; i++) {
                    for (int c = 0; c < channels; c++) {
                        mOverlap[i * channels + c] = mHann[i + mHop] * sample(chosen + i, c);
                    }
                }
                mStretchStarted = true;
            } else {
                long natural = mPrevious + mHop;
                long low = Math.max(nominal - mSeek, mInputStart);
                long high = nominal + mSeek;
                if (high + mWindow > inputEnd || natural + mWindow > inputEnd) {
                    break;
                }
                chosen = bestMatch(natural, low, high);
            }

            for (int i = 0; i < mWindow; i++) {
                for (int c = 0; c < channels; c++) {
                    mOverlap[i * channels + c] += mHann[i] * sample(chosen + i, c);
                }
            }
            mStretched = ensure(mStretched, (mStretchedFrames + mHop) * channels);
            int at = mStretchedFrames * channels;
            for (int i = 0; i < mHop * channels; i++) {
                mStretched[at + i] = clip(mOverlap[i]);
            }
            mStretchedFrames += mHop;
            System.arraycopy(mOverlap, mHop * channels, mOverlap, 0, (mWindow - mHop) * channels);
            java.util.Arrays.fill(mOverlap, (mWindow - mHop) * channels, mOverlap.length, 0f);

            mPrevious = chosen;
            mNominal += analysisHop;
            keepFrom = Math.min(Math.round(mNominal) - mSeek, mPrevious + mHop);
        }
        // Input no later frame can use is dropped once, after the loop.
        dropInput(keepFrom);
    }

    /**
     * The start in [low, high] whose frame best continues the sound at natural (normalised
     * cross-correlation): first every second start on every second frame, then each start next to
     * the best of those.
     */
    private long bestMatch(long natural, long low, long high) {
        int last = (int) (high - low);
        int span = last + mWindow;
        if (mSearch.length < span) {
            mSearch = new double[span];
        }
        for (int i = 0; i < span; i++) {
            mSearch[i] = mono(low + i);
        }
        for (int i = 0; i < mWindow; i++) {
            mTarget[i] = mono(natural + i);
        }
        int best = 0;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int offset = 0; offset <= last; offset += 2) {
            double score = correlation(offset, 2);
            if (score > bestScore) {
                bestScore = score;
                best = offset;
            }
        }
        int coarse = best;
        bestScore = Double.NEGATIVE_INFINITY;
        for (int offset = Math.max(0, coarse - 2); offset <= Math.min(last, coarse + 2); offset++) {
            double score = correlation(offset, 1);
            if (score > bestScore) {
                bestScore = score;
                best = offset;
            }
        }
        return low + best;
    }

    private double correlation(int offset, int step) {
        double cross = 0;
        double energy = 1e-9;
        for (int i = 0; i < mWindow; i += step) {
            double a = mSearch[offset + i];
            cross += a * mTarget[i];
            energy += a * a;
        }
        return cross / Math.sqrt(energy);
    }

    private float sample(long frame, int channel) {
        return mInput[(int) (frame - mInputStart) * mNumChannels + channel];
    }

    private double mono(long frame) {
        int at = (int) (frame - mInputStart) * mNumChannels;
        double sum = 0;
        for (int c = 0; c < mNumChannels; c++) {
            sum += mInput[at + c];
        }
        return sum;
    }

    private void dropInput(long keepFrom) {
        int drop = (int) Math.min(Math.max(0, keepFrom - mInputStart), mInputFrames);
        if (drop > 0) {
            System.arraycopy(mInput, drop * mNumChannels, mInput, 0, (mInputFrames - drop) * mNumChannels);
            mInputFrames -= drop;
            mInputStart += drop;
        }
    }

    // ---- stage 2: resampling (changes pitch and duration together) ----

    private void resample() {
        double factor = (double) mPitch * mRate;
        int channels = mNumChannels;
        if (!mResampleStarted) {
            if (Math.abs(factor - 1) < EPSILON) {
                mOutput = append(mOutput, mOutputFrames, mStretched, 0, mStretchedFrames);
                mOutputFrames += mStretchedFrames;
                mStretchedFrames = 0;
                return;
            }
            mResampleStarted = true;
            mHalf = (int) Math.ceil(SINC_ZERO_CROSSINGS / Math.min(1.0, 1.0 / factor));
            // Silence before the sound, so that the first output frames have a past.
            short[] padded = new short[(mHalf + mStretchedFrames) * channels];
            System.arraycopy(mStretched, 0, padded, mHalf * channels, mStretchedFrames * channels);
            mStretched = padded;
            mStretchedFrames += mHalf;
            mResamplePosition = mHalf;
        }
        double cutoff = Math.min(1.0, 1.0 / factor);
        int half = mHalf;
        if (mKernel == null || mKernelCutoff != cutoff) {
            // The kernel sampled KERNEL_STEPS times per frame, from 0 to half (it is symmetric).
            mKernelCutoff = cutoff;
            mKernel = new double[half * KERNEL_STEPS + 2];
            for (int i = 0; i < mKernel.length; i++) {
                double x = Math.min((double) i / KERNEL_STEPS, half);
                mKernel[i] = cutoff * sinc(cutoff * x) * (0.5 + 0.5 * Math.cos(Math.PI * x / half));
            }
        }
        double[] sums = new double[channels];
        while (true) {
            int center = (int) Math.floor(mResamplePosition);
            if (center + half >= mStretchedFrames) {
                break;
            }
            double fraction = mResamplePosition - center;
            java.util.Arrays.fill(sums, 0);
            for (int j = center - half + 1; j <= center + half; j++) {
                double at = Math.abs(fraction + center - j) * KERNEL_STEPS;
                int index = (int) at;
                double weight = mKernel[index] + (mKernel[index + 1] - mKernel[index]) * (at - index);
                for (int c = 0; c < channels; c++) {
                    sums[c] += weight * mStretched[j * channels + c];
                }
            }
            mOutput = ensure(mOutput, (mOutputFrames + 1) * channels);
            for (int c = 0; c < channels; c++) {
                mOutput[mOutputFrames * channels + c] = clip((float) sums[c]);
            }
            mOutputFrames++;
            mResamplePosition += factor;
        }
        int drop = Math.min(Math.max(0, (int) Math.floor(mResamplePosition) - half), mStretchedFrames);
        if (drop > 0) {
            System.arraycopy(mStretched, drop * channels, mStretched, 0, (mStretchedFrames - drop) * channels);
            mStretchedFrames -= drop;
            mResamplePosition -= drop;
        }
    }

    private static double sinc(double x) {
        if (Math.abs(x) < 1e-9) {
            return 1;
        }
        return Math.sin(Math.PI * x) / (Math.PI * x);
    }

    // ---- helpers ----

    private static short clip(float value) {
        if (value > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        if (value < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return (short) Math.round(value);
    }

    private static short[] ensure(short[] array, int size) {
        if (array.length >= size) {
            return array;
        }
        short[] bigger = new short[Math.max(size, array.length * 2)];
        System.arraycopy(array, 0, bigger, 0, array.length);
        return bigger;
    }

    private short[] append(short[] target, int targetFrames, short[] source, int from, int frames) {
        short[] result = ensure(target, (targetFrames + frames) * mNumChannels);
        System.arraycopy(source, from * mNumChannels, result, targetFrames * mNumChannels, frames * mNumChannels);
        return result;
    }
}
