/*
 * Base for in-place filters over 16-bit little-endian PCM byte buffers; subclasses implement the
 * ranged filter, and the whole-buffer form delegates to it.
 */
package com.renroria.base.utils.audio.filters;

abstract class SoundFilter {

    public abstract void filter(byte[] input, int offset, int length);

    public void filter(byte[] input) {
        filter(input, 0, input.length);
    }

    public void reset() {
    }

    public int getRemainingSize() {
        return 0;
    }

    /**
     * Low byte at position, high byte next, so position must leave room for both.
     */
    public static short getSample(byte[] buffer, int position) {
        return (short) (((buffer[position + 1] & 0xff) << 8) |
                (buffer[position] & 0xff));
    }

    public static void setSample(byte[] buffer, int position, short sample) {
        buffer[position] = (byte) (sample & 0xff);
        buffer[position + 1] = (byte) ((sample >> 8) & 0xff);
    }

}
