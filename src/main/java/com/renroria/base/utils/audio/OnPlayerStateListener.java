/*
 * Callbacks for player state changes, each carrying the audio message's local id.
 */
package com.renroria.base.utils.audio;

public interface OnPlayerStateListener {
    void onPlayState(long id);
    void onPlayingState(int percent, long id);
    void onPauseState(long id);
    void onStopState(long id);
}
