package com.renroria.base.utils.audio.filters;

import java.util.Arrays;

public class RobotFilter extends SoundFilter {


    public void filter(byte[] input, int offset, int length) {

        // Mixes a sped-up, echoed copy with the dry signal scaled to 70%.
        byte[] tmp = SonicEffect.INSTANCE.applyEffect(input, 1.3f, 1f, 1f, false);
        // Sonic may give back less than the chunk; the missing part of the copy is silence.
        if (tmp.length < offset + length) tmp = Arrays.copyOf(tmp, offset + length);
        new EchoFilter(160, .35f).filter(tmp);
        for (int i = offset; i < (offset + length); i += 2) {
         // The sum is cast to short, so loud input wraps around rather than clipping.
         short out = (short) ((getSample(tmp, i) + (short)(getSample(input, i)*.7f)));
            setSample(input, i, out);
        }

    }

}
