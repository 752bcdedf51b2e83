/*
 * Plays a message's list of 16-bit mono PCM chunks at 8000 samples per second through a streaming
 * AudioTrack, shared as one instance. play() blocks its calling thread while it writes chunks in
 * order from a saved index. After each chunk it stores that index in the AudioMessage, so a later
 * play resumes there, and it reports a progress percentage to the listener. pause() and stop()
 * clear mIsPlaying, which the loop checks before each write. The stream type chosen in
 * setStreamType is read when a track is built and decides whether the speakerphone is on.
 */
package com.renroria.base.utils.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.core.base.database.models.AudioMessage;
import com.renroria.RenroRiaApp;
import com.renroria.base.preferences.SharedPrefs;

import java.util.ArrayList;

public class AudioReader {
    private static final int SAMPLE_PER_SEC = 8000;
    private static final int CHANNEL_TYPE = AudioFormat.CHANNEL_OUT_MONO;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * This is static and shared; a change only affects the next track that play() creates.
     */
    private static int mStreamType = AudioManager.STREAM_MUSIC;

    private static AudioReader mInstance = null;
    private AudioTrack mAudioTrack = null;
    private OnPlayerStateListener mOnPlayerStateListener;
    private ArrayList<byte[]> mRecord;
    /**
     * Holds -1 until the first play().
     */
    private long mCurrentAudioId = -1;

    private boolean mIsPlaying = false;
    /**
     * An index into the chunk list, where the write loop starts.
     */
    private int mTrackCurrentPosition = 0;

    private AudioReader() {
        setStreamType(AudioManager.STREAM_MUSIC);
    }

    public static AudioReader getInstance() {
        if (mInstance == null) {
            mInstance = new AudioReader();
        }
        return mInstance;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * When the "headphone_sound" preference is true, the argument is ignored and the voice-call
     * stream is always used. For example, setStreamType(STREAM_MUSIC) still yields
     * STREAM_VOICE_CALL when that preference is set.
     */
    public void setStreamType(int streamType) {if (SharedPrefs.getInstance(RenroRiaApp.getAppContext()).getBoolean("headphone_sound", false)) {
            mStreamType = AudioManager.STREAM_VOICE_CALL;
        } else {
            mStreamType = streamType;
        }
    }

    /**
     * Only re-attaches a listener and re-sends the play state for the current id; no audio is
     * restarted.
     */
    public void resume(OnPlayerStateListener onPlayerStateListener) {
        mOnPlayerStateListener = onPlayerStateListener;
        if (mOnPlayerStateListener != null) {
            mOnPlayerStateListener.onPlayState(mCurrentAudioId);
        }
    }

    /**
     * Any running playback is stopped first. The chunks are copied into mRecord, so later changes
     * to the caller's list do not affect this loop.
     */
    public void play(final ArrayList<byte[]> record, AudioMessage audioMessage, OnPlayerStateListener onPlayerStateListener) {
        mCurrentAudioId = audioMessage.getId();

        if (isPlaying()) {
            stop();
        }

        mIsPlaying = true;

        if (mRecord == null) {
            mRecord = new ArrayList<>();
        }
        mRecord.clear();
        if (record != null) {
            mRecord.addAll(record);
        }

        final int buffSize = AudioTrack.getMinBufferSize(SAMPLE_PER_SEC, CHANNEL_TYPE, AUDIO_ENCODING);

        mAudioTrack = new AudioTrack(
                mStreamType,
                SAMPLE_PER_SEC,
                CHANNEL_TYPE,
                AUDIO_ENCODING,
                buffSize,
                AudioTrack.MODE_STREAM);

        // The resume index is judged against audioMessage.getRecord(), not against the record
        // argument.
        setTrackCurrentPosition(audioMessage);
        mOnPlayerStateListener = onPlayerStateListener;

        final AudioManager am = (AudioManager) RenroRiaApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // Speakerphone is on only for the music stream and off for the voice-call stream.
            // stop() puts the mode back to normal.
            am.setMode(AudioManager.MODE_IN_CALL);
            am.setSpeakerphoneOn(mStreamType == AudioManager.STREAM_MUSIC);
        }
        mAudioTrack.setPlaybackHeadPosition(mTrackCurrentPosition);

        mAudioTrack.play();

        if (mOnPlayerStateListener != null) {
            mOnPlayerStateListener.onPlayState(mCurrentAudioId);
        }

        if (mRecord != null && mAudioTrack != null) {

            for (int i = mTrackCurrentPosition; i < mRecord.size(); i++) {
                byte[] s = mRecord.get(i);
                try {
                    if (mIsPlaying) {
                        mAudioTrack.write(s, 0, s.length);
                    } else {
                        break;
                    }
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                    break;
                }
                // The last index written is saved, so a pause followed by play() continues from
                // this chunk.
                audioMessage.setTrackCurrentPoint(i);

                if (mOnPlayerStateListener != null) {
                    // Example: with 200 chunks, i = 50 gives 25. The last chunk, i = 199, gives
                    // (int) 99.5, which is 99, so 100 is never reported.
                    int percent = (int) (((float) i / mRecord.size()) * 100);
                    mOnPlayerStateListener.onPlayingState(percent, mCurrentAudioId);
                }
            }
        }
        // Reached both on natural end and after an early break, so listeners get onStopState
        // either way.
        stop();
    }


    private void setTrackCurrentPosition(AudioMessage audioMessage) {

        // Example: with 100 chunks, a saved point of 98 or more restarts from 0, while 97 resumes
        // at 97. This keeps a finished message from replaying only its last chunks.
        if (audioMessage.getTrackCurrentPoint() >= audioMessage.getRecord().size() - 2) {
            mTrackCurrentPosition = 0;
        } else {
            mTrackCurrentPosition = audioMessage.getTrackCurrentPoint();
        }
    }

    public void pause() {
        if (!mIsPlaying) return;

        // Acts only when the track is really playing. Pausing is a full stop; the resume point
        // survives only through the index saved in the AudioMessage.
        if (mAudioTrack != null
                && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED
                && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {

            if (mOnPlayerStateListener != null) {
                mOnPlayerStateListener.onPauseState(mCurrentAudioId);
            }

            stop();
        }
    }

    public void stop() {
        if (mAudioTrack != null) {
            if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                try {
                    mAudioTrack.stop();
                } catch (IllegalStateException ex) { ex.printStackTrace();}
            }
            // The track is released every time, and play() builds a new one.
            mAudioTrack.release();

            // play() switched the audio mode to in-call; this gives the device its normal mode back.
            AudioManager am = (AudioManager) RenroRiaApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setMode(AudioManager.MODE_NORMAL);
            }

            // onStopState fires only when a track existed, whereas mIsPlaying is cleared in every
            // case.
            if (mOnPlayerStateListener != null) {
                mOnPlayerStateListener.onStopState(mCurrentAudioId);
            }
        }
        mIsPlaying = false;
    }
}
