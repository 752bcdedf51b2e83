/*
 * Plays one audio message on a background thread through the shared AudioHelperManager, loading
 * its record before playing it. Progress is reported together with the message id to an optional
 * listener.
 */
package com.renroria.base.utils.audio.tasks;

import android.os.AsyncTask;

import com.core.base.database.models.AudioMessage;
import com.renroria.base.utils.audio.AudioHelperManager;
import com.renroria.base.utils.audio.OnPlayerStateListener;

public class PlayRecordAsyncTask extends AsyncTask<AudioMessage, Integer, Void> {

    private OnPlayerStateListener mPlayerStateListener;
    private long mCurrentAudioId;

    public void setPlayerStateListener(OnPlayerStateListener playerStateListener) {
        mPlayerStateListener = playerStateListener;
    }

    /**
     * Only the first message is used, and the listener is read here, so set it before executing.
     */
    @Override
    protected final Void doInBackground(AudioMessage... params) {
        if (params != null && params.length > 0) {
            AudioMessage audioMessage = params[0];
            mCurrentAudioId = audioMessage.getId();

            AudioHelperManager.getInstance().loadRecord(audioMessage.getRecord());

            AudioHelperManager.getInstance().playRecord(audioMessage, mPlayerStateListener);


        }
        return null;
    }

    /**
     * Resumes through the manager without rerunning this task.
     */
    public void resume() {
        AudioHelperManager.getInstance().resumeRecord(mPlayerStateListener);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (mPlayerStateListener != null)
            mPlayerStateListener.onPlayingState(values[0], mCurrentAudioId);

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        AudioHelperManager.getInstance().resetRecording();
    }


    /**
     * A cancelled AsyncTask does not run onPostExecute, so resetRecording is skipped after pause
     * or stop.
     */
    public void pause() {
        AudioHelperManager.getInstance().pauseRecord();
        cancel(true);
    }

    public void stop() {
        AudioHelperManager.getInstance().stopRecordPlay();
        cancel(true);
    }
}
