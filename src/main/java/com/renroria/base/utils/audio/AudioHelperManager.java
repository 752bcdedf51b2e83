package com.renroria.base.utils.audio;

import com.core.base.database.models.AudioMessage;
import com.renroria.base.utils.audio.filters.FiltersUtils;

import java.util.ArrayList;

/**
 * Singleton that holds one record, a list of 16-bit PCM buffers, for both sides of the audio: it
 * collects the microphone buffers from AudioRecorder while recording, and it holds the copy of a
 * message's record that is filtered with the message's voice filter and played by AudioReader.
 * Playback ends with resetRecording, so a recording is not started while a message plays.
 */
public class AudioHelperManager implements AudioRecorder.IAudioReceiver {

    private static AudioHelperManager mInstance = null;

    private ArrayList<byte[]> mRecord = new ArrayList<>();
    /**
     * Buffers are kept only while this is true; the recorder thread may still deliver one after
     * stopRecording.
     */
    private boolean mIsRecording = false;

    public static AudioHelperManager getInstance() {
        if (mInstance == null) {
            mInstance = new AudioHelperManager();
        }
        return mInstance;
    }

    public synchronized void startRecording() {
        // A fresh list, not clear(), so a list handed out earlier by getRecording stays intact.
        mRecord = new ArrayList<>();
        mIsRecording = true;
        // The flag is set before the recorder starts, so its first buffer is kept.
        AudioRecorder.getInstance(this).start();
    }

    public void stopRecording() {
        // Only the flag is changed under the lock. stop runs outside it, so the recorder thread
        // can still enter capturedAudioReceived while stopping, and the flag drops that buffer.
        synchronized (this) {
            mIsRecording = false;
        }
        AudioRecorder.getInstance(this).stop();
    }

    /**
     * Stops the microphone and drops what was recorded.
     */
    public void cancelRecording() {
        // Stop comes first: once the flag is off, no recorder buffer lands in the new empty
        // record.
        stopRecording();
        resetRecording();
    }

    @Override
    public synchronized void capturedAudioReceived(byte[] data) {
        if (mIsRecording) {
            mRecord.add(data);
        }
    }

    public synchronized ArrayList<byte[]> getRecording() {
        // Returns the held list itself, not a copy.
        return mRecord;
    }

    /**
     * Length of the held record at 8 kHz, two bytes a sample; for example 32000 bytes give 2000 ms.
     */
    public synchronized long getRecordLengthInMillis() {
        long bytes = 0;
        for (byte[] buffer : mRecord) {
            bytes += buffer.length;
        }
        // bytes is a long, so the multiplication by 1000 does not overflow an int.
        return bytes * 1000 / (AudioRecorder.SAMPLE_PER_SEC * 2);
    }

    /**
     * Starts a new empty record; a list handed out by getRecording is left as it is.
     */
    public synchronized void resetRecording() {
        mRecord = new ArrayList<>();
    }

    /**
     * Holds a copy of every buffer, so filtering for playback never changes the message's own
     * record.
     */
    public synchronized void loadRecord(ArrayList<byte[]> record) {
        mRecord = new ArrayList<>();
        for (byte[] buffer : record) {
            mRecord.add(buffer.clone());
        }
    }

    /**
     * Applies the message's voice filter to the loaded record and plays it; this blocks until
     * playback ends, is paused or is stopped.
     */
    public void playRecord(AudioMessage audioMessage, OnPlayerStateListener playerStateListener) {
        // The filter changes the held buffers in place, so playing twice without loadRecord in
        // between applies the filter twice. Call loadRecord before each playRecord.
        ArrayList<byte[]> record = getRecording();
        FiltersUtils.INSTANCE.filter(record, audioMessage.getEffectType());
        AudioReader.getInstance().play(record, audioMessage, playerStateListener);
    }

    public void resumeRecord(OnPlayerStateListener playerStateListener) {
        AudioReader.getInstance().resume(playerStateListener);
    }

    public void pauseRecord() {
        AudioReader.getInstance().pause();
    }

    public void stopRecordPlay() {
        AudioReader.getInstance().stop();
    }

    public boolean isRecordPlaying() {
        return AudioReader.getInstance().isPlaying();
    }
}
