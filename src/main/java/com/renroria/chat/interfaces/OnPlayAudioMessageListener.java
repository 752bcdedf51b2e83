/*
 * Controls that a message view calls to play, resume, pause or stop playback of an audio message.
 */
package com.renroria.chat.interfaces;

public interface OnPlayAudioMessageListener {
    void play(int startPoint);

    void resume();

    void pause();

    void stop();
}
