package com.renroria.chat.filters;

import android.content.Intent;
import android.view.View;

import com.core.base.utils.filters.FilterTypes;
import com.renroria.R;
import com.renroria.base.utils.audio.filters.EchoFilter;
import com.renroria.base.utils.audio.filters.FiltersUtils;
import com.renroria.base.utils.audio.filters.NoiseRemoveFilter;
import com.renroria.base.utils.audio.filters.RobotFilter;
import com.renroria.base.utils.audio.filters.SonicEffect;
import com.renroria.filter_unlock.activities.UnlockFilterActivity;
import com.renroria.testing.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FiltersTest extends AppTestCase {

    /** 16-bit little-endian PCM of these samples. */
    private static byte[] pcm(int... samples) {
        // Two bytes per sample; the cast to short keeps only the low 16 bits, so values outside
        // the short range wrap.
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : samples) buffer.putShort((short) sample);
        return buffer.array();
    }

    private static short[] samples(byte[] pcm) {
        short[] samples = new short[pcm.length / 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /** A 400 Hz tone at 8 kHz. */
    private static byte[] voice(int count) {
        int[] samples = new int[count];
        // 20 samples per cycle; the 8000 peak stays inside the short range, so pcm never wraps it.
        for (int i = 0; i < count; i++) samples[i] = (int) (8000 * Math.sin(2 * Math.PI * 400 * i / 8000));
        return pcm(samples);
    }

    private static byte[] join(ArrayList<byte[]> chunks) {
        ByteBuffer all = ByteBuffer.allocate(chunks.stream().mapToInt(c -> c.length).sum());
        chunks.forEach(all::put);
        return all.array();
    }

    @Test
    public void eachFilterChangesAKnownBuffer() {
        // Echo: the output from two samples earlier comes back at half strength, and again.
        byte[] echo = pcm(100, 0, 0, 0, 0, -8);
        new EchoFilter(2, .5f).filter(echo);
        // Output at 2 is 0 + .5 × 100 = 50, at 4 is 0 + .5 × 50 = 25, and at 5 is -8 + .5 × 0 =
        // -8.
        assertArrayEquals(new short[]{100, 0, 50, 0, 25, -8}, samples(echo));

        // Noise removal: each inner sample becomes the average with its neighbours, or keeps its
        // value where that average falls under 80% of it, then is damped by 15%; ends untouched.
        byte[] noisy = pcm(100, 200, 300, 400, -300, -300, -300, 0);
        new NoiseRemoveFilter(1).filter(noisy);
        // For example 200 gives (100+200+300)/3 = 200, so 170; 400 gives (300+400-300)/3 = 133,
        // under 320, so 400 × .85 = 340.
        assertArrayEquals(new short[]{100, 170, 255, 340, -255, -255, -255, 0}, samples(noisy));

        // Sonic with neither pitch, speed nor rate changed gives the sound back as it was.
        byte[] voice = voice(800);
        // Sonic's output need not match the input length, so only the first voice.length bytes are
        // compared.
        assertArrayEquals(voice, Arrays.copyOf(SonicEffect.INSTANCE.applyEffect(voice, 1f, 1f, 1f, false), voice.length));
        assertFalse(Arrays.equals(voice, Arrays.copyOf(SonicEffect.INSTANCE.applyEffect(voice, 1.8f, 1f, 1f, false), voice.length)));

        // Robot: the voice at 70% plus a raised, echoed copy of it.
        byte[] wet = SonicEffect.INSTANCE.applyEffect(voice, 1.3f, 1f, 1f, false);
        new EchoFilter(160, .35f).filter(wet);
        byte[] robot = voice.clone();
        new RobotFilter().filter(robot);
        short[] dry = samples(voice), wetSamples = samples(wet), robotSamples = samples(robot);
        for (int i = 0; i < dry.length; i++) {
            // Both the scaled dry sample and the sum are cut to 16 bits, so overflow wraps rather
            // than clips.
            assertEquals((short) (wetSamples[i] + (short) (dry[i] * .7f)), robotSamples[i]);
        }
    }

    @Test
    public void filtersWorkOnTheWholeRecordAndKeepItsChunks() {
        byte[] voice = voice(1200);
        ArrayList<byte[]> record = new ArrayList<>();
        record.add(Arrays.copyOfRange(voice, 0, 640));
        record.add(Arrays.copyOfRange(voice, 640, 2400));

        FiltersUtils.INSTANCE.filter(record, FilterTypes.NO_FILTER);
        assertArrayEquals(voice, join(record));

        FiltersUtils.INSTANCE.filter(record, FilterTypes.CHIPMUNK_FILTER);
        // Chunk sizes stay 640 and 1760 bytes, while the content equals filtering the joined
        // record at once.
        assertEquals(640, record.get(0).length);
        assertEquals(1760, record.get(1).length);
        assertArrayEquals(Arrays.copyOf(SonicEffect.INSTANCE.applyEffect(voice, 1.8f, 1f, 1f, false), voice.length), join(record));

        record.clear();
        record.add(voice.clone());
        FiltersUtils.INSTANCE.filter(record, FilterTypes.CAVE_FILTER);
        byte[] cave = voice.clone();
        // The echo delay of 2400 samples is longer than this 1200-sample voice.
        new EchoFilter(2400, .2f).filter(cave);
        new NoiseRemoveFilter(2).filter(cave);
        assertArrayEquals(cave, record.get(0));
    }

    /** Noise removal averages a sample with the neighbours on both of its sides. */
    @Test
    public void noiseRemovalAveragesBothNeighbours() {
        byte[] noisy = pcm(100, 100, 130, 0);
        new NoiseRemoveFilter(1).filter(noisy);
        // 93 is (100+100+130)/3 = 110 × .85, truncated; 110 is 130 × .85, since the average 76
        // falls under 104.
        assertArrayEquals(new short[]{100, 93, 110, 0}, samples(noisy));
    }

    /**
     * Sonic gives back fewer than 100 of these 400 samples raised; the rest of the raised copy is
     * silence, so until its echo (160 samples on) only the voice at 70% is left.
     */
    @Test
    public void robotFilterTakesAShortChunk() {
        byte[] voice = voice(400), robot = voice.clone();
        new RobotFilter().filter(robot);
        short[] dry = samples(voice), robotSamples = samples(robot);
        for (int i = 100; i < 160; i++) assertEquals((short) (dry[i] * .7f), robotSamples[i]);
    }

    /** The unlock screen, turned as on a rotation, keeps its fragment and its offer. */
    @Test
    public void theUnlockScreenCanBeRecreated() {
        // recreate() destroys and rebuilds the activity as a configuration change would.
        UnlockFilterActivity unlock = Robolectric.buildActivity(UnlockFilterActivity.class,
                new Intent().putExtra("filter", FilterTypes.ROBOT_FILTER)).setup().recreate().get();
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.purchase).getVisibility());
    }
}
