/*
 * Names the audio message table's entry, inheriting its projection and upgrade data from the
 * shared model contract.
 */
package com.renroria.data.audio_message;

import android.provider.BaseColumns;

import com.core.base.database.contracts.AudioMessageModelContract;

public class AudioMessageContract {

    private AudioMessageContract() {}

    public static class AudioMessageEntry extends AudioMessageModelContract implements BaseColumns {

        protected static final String _ID = "_id";
    }

}
