/*
 * Shared front end that starts each playback in a new PlayRecordAsyncTask. It remembers the
 * current message and listener so playback can be restarted. changeSoundOutput sets AudioReader's
 * stream type and, if playback is on, pauses and replays the same message. Because AudioReader
 * uses the stream type only when it builds a track, the new output takes effect on that replay.
 */
package com.renroria.base.utils.audio;

import android.media.AudioManager;
import android.os.AsyncTask;

import com.core.base.database.models.AudioMessage;
import com.renroria.base.utils.audio.tasks.PlayRecordAsyncTask;

public class PlayerRecordManager {

    private PlayRecordAsyncTask mTask;
    private AudioMessage mCurrentAudioMessage;
    private OnPlayerStateListener mCurrentPlayerStateListener;

    private static PlayerRecordManager mInstance = null;

    public static PlayerRecordManager getInstance() {
        if (mInstance == null) {
            mInstance = new PlayerRecordManager();
        }
        return mInstance;
    }

    public Long getCurrentAudioMessageLocalId() {
        if (mCurrentAudioMessage != null) {
            return mCurrentAudioMessage.getId();
        }
        // Returns -1 when nothing is current, including after stop().
        return (long) -1;
    }

    public void resume(OnPlayerStateListener listener) {
        mCurrentPlayerStateListener = listener;
        // mTask is assigned only in play(), so resume() needs an earlier play() call.
        mTask.setPlayerStateListener(mCurrentPlayerStateListener);
        mTask.resume();
    }

    public boolean isPlaying() {
        return AudioHelperManager.getInstance().isRecordPlaying();
    }

    public synchronized void changeSoundOutput(boolean isPhone, boolean isPlayed) {
        if (isPhone) {
            AudioReader.getInstance().setStreamType(AudioManager.STREAM_VOICE_CALL);
        } else {
            AudioReader.getInstance().setStreamType(AudioManager.STREAM_MUSIC);
        }

        if (isPlayed) {
            pause();
            // The replay starts from the index that the paused playback saved in the message.
            play(mCurrentAudioMessage, mCurrentPlayerStateListener);
        }
    }

    public void play(AudioMessage audioMessage, OnPlayerStateListener playerStateListener) {
        mCurrentAudioMessage = audioMessage;
        mCurrentPlayerStateListener = playerStateListener;
        mTask = new PlayRecordAsyncTask();
        mTask.setPlayerStateListener(mCurrentPlayerStateListener);
        mTask.execute(audioMessage);
    }

    public void stop() {
        // Only a RUNNING task is told to stop. The current message and listener are cleared in
        // every case.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.stop();
        }
        mCurrentAudioMessage = null;
        mCurrentPlayerStateListener = null;
    }

    public void pause() {
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.pause();
        }
    }
}
