/*
 * Captures 16-bit mono microphone audio at 8000 Hz and pushes each read buffer to an
 * IAudioReceiver from a dedicated thread. start() gives AudioRecord a 2048-byte internal buffer
 * but sizes each read with the platform minimum. It then starts recording and launches run() on a
 * new thread. stop() clears the flag, stops the recorder, waits for that thread and then releases
 * the recorder. The single instance keeps the receiver passed on the first getInstance call.
 */
package com.renroria.base.utils.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioRecorder implements Runnable {
    private static final String TAG = "AudioRecorder";
    public static final int SAMPLE_PER_SEC = 8000;
    private static final int CHANNEL_TYPE = AudioFormat.CHANNEL_IN_MONO; //1 channel audio
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 1024 elements times BYTES_PER_ELEMENT (2) gives the 2048-byte buffer passed to AudioRecord.
     */
    private static int BUFFER_ELEMENT_TO_REC = 1024; //want to play 2048 (2K) since 2 bytes we use only 1024
    private static int BYTES_PER_ELEMENT = 2; // 2 bytes in 16bit format
    private static AudioRecorder mInstance = null;
    private AudioRecord mAudioRecorder = null;
    private IAudioReceiver iAudioReceiver;
    private Thread mThread = null;
    private volatile boolean mIsRecording = false;
    private int mBufferSize;

    private AudioRecorder(IAudioReceiver iAudioReceiver) {
        this.iAudioReceiver = iAudioReceiver;
    }

    /**
     * Later calls ignore their argument and return the instance bound to the first receiver.
     */
    public static AudioRecorder getInstance(IAudioReceiver iAudioReceiver) {
        if (mInstance == null) {
            mInstance = new AudioRecorder(iAudioReceiver);
        }
        return mInstance;
    }

    public void start() {
        mBufferSize = AudioRecord.getMinBufferSize(SAMPLE_PER_SEC, CHANNEL_TYPE, AUDIO_ENCODING);

        // Both error codes are negative; only a real size lets recording begin.
        if (mBufferSize != AudioRecord.ERROR_BAD_VALUE && mBufferSize != AudioRecord.ERROR) {
            mAudioRecorder = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_PER_SEC,
                    CHANNEL_TYPE,
                    AUDIO_ENCODING,
                    BUFFER_ELEMENT_TO_REC * BYTES_PER_ELEMENT);

            // If initialization fails, the recorder stays assigned but no thread starts and
            // mIsRecording stays false.
            if (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                Log.i(TAG, "Audio Recorder created");
                mAudioRecorder.startRecording();
                mIsRecording = true;
                mThread = new Thread(this);
                mThread.start();
            } else {
                Log.e(TAG, "Unable to create AudioRecord instance");
            }
        } else {
            Log.e(TAG, "Unable to get minimum buffer size");
        }
    }

    public void stop() {
        // Cleared first so the reader loop stops; the recorder is released only once the reader
        // thread has left read().
        mIsRecording = false;
        if (mAudioRecorder != null) {
            if (mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecorder.stop();
            }
            if (mThread != null) {
                try {
                    mThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Release happens only after join, so the reader thread is never inside read() on a
            // released recorder.
            if (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                mAudioRecorder.release();
            }
        }
    }

    /**
     * Reports the platform recorder's state, not mIsRecording.
     */
    public boolean isRecording() {
        return mAudioRecorder != null && mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    @Override
    public void run() {
        // Urgent audio priority lowers the chance of buffer overruns while reads keep pace with
        // capture.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        while (mIsRecording && mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            // A fresh array is made for every read, so a buffer already handed to the receiver is
            // never overwritten by the next read.
            byte[] buff = new byte[mBufferSize];
            mAudioRecorder.read(buff, 0, buff.length);
            iAudioReceiver.capturedAudioReceived(buff);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d(TAG, "AudioRecord finalizer");

        if (mAudioRecorder != null) {
            if (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                mAudioRecorder.stop();
                mAudioRecorder.release();
            }
        }
        mAudioRecorder = null;
        iAudioReceiver = null;
        mThread = null;
    }

    public interface IAudioReceiver {
        void capturedAudioReceived(byte[] data);
    }
}
