/*
 * Loads the 16-bit PCM chunks of an audio message on a new thread and hands them to a
 * GenericCallback. It first reads the local file through AudioFileHelperManager. Only when that
 * read yields nothing, the remote url is non-empty and the server id is not -1 does it check
 * connectivity and request the file from Api. It then writes the response to the same local path
 * and reads it back. Results and failures reach the callback on a thread other than the caller's,
 * so the callback must not assume it runs on the thread that called loadAudioMessageFile.
 */
package com.renroria.base.utils.audio;

import com.core.base.database.models.AudioMessage;
import com.core.base.utils.api.Api;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.api.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Response;

public class AudioMessageUtils {
    /**
     * The callback must be non-null, because every outcome is reported through it. A null message
     * is checked inside the worker thread, so even that failure is reported asynchronously rather
     * than thrown to the caller.
     */
    public static void loadAudioMessageFile(final GenericCallback<ArrayList<byte[]>> callback, final AudioMessage audioMessage) {
        Runnable run = new Runnable() {
            @Override
            public void run() {

                if (audioMessage == null) {
                    // no such message
                    callback.failure(new Exception("Audio message is null!"));
                    return;
                }

                ArrayList<byte[]> audioStreamData;

                // With an empty local file name nothing is attempted and the failure is reported.
                if (!audioMessage.getRecordLocalFileName().isEmpty()) {

                    // return accumulated local audio data
                    audioStreamData =
                            AudioFileHelperManager
                                    .getInstance()
                                    .readAudioStreamFromFile(audioMessage.getSubDir(), audioMessage.getRecordLocalFileName());

                    // A null list and an empty list both count as "no local copy" and fall through
                    // to the download branch.
                    if (audioStreamData != null && !audioStreamData.isEmpty()) {
                        callback.success(audioStreamData);

                    } else if (!audioMessage.getRecordRemoteUrl().isEmpty() && audioMessage.getServerId() != -1) {
                        // otherwise, check network connection and load audio stream from web
                        if (NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.NO_CONNECTION) {
                            // Connectivity is checked only after the local read has failed, so a
                            // message already on disk plays without a network connection.
                            callback.failure(new Exception("No internet connection!"));
                            return;
                        }

                        GenericCallback<Response> messageAudioFileCallback =
                                new GenericCallback<Response>() {
                                    @Override
                                    public void success(Response data) {
                                        // The downloaded response is saved under the same subdir
                                        // and file name that the local read uses, so the next call
                                        // for this message is served from disk.
                                        AudioFileHelperManager
                                                .getInstance()
                                                .writeAudioStreamResponseToFile(
                                                        audioMessage.getSubDir(),
                                                        audioMessage.getRecordLocalFileName(),
                                                        data);

                                        // The file just written is read back, so the caller always
                                        // receives data in the same chunked form that the local
                                        // path returns.
                                        ArrayList<byte[]> audioStreamData =
                                                AudioFileHelperManager
                                                        .getInstance()
                                                        .readAudioStreamFromFile(
                                                                audioMessage.getSubDir(),
                                                                audioMessage.getRecordLocalFileName());

                                        if (audioStreamData != null && !audioStreamData.isEmpty()) {
                                            callback.success(audioStreamData);
                                        } else {
                                            // The request succeeded, but reading the written file
                                            // produced nothing, so this is reported as a download
                                            // failure.
                                            callback.failure(new Exception("Something wrong on downloading audio record file!"));
                                        }
                                    }

                                    @Override
                                    public void failure(Exception exceptionError) {
                                        // Network errors are forwarded unchanged to the caller's
                                        // callback.
                                        callback.failure(exceptionError);
                                    }
                                };

                        HashMap<String, String> params = new HashMap<>();
                        // The server id goes in as its decimal string, for example 42 becomes
                        // "42".
                        params.put("message_id", String.valueOf(audioMessage.getServerId()));
                        params.put("url", String.valueOf(audioMessage.getRecordRemoteUrl()));
                        Api.getInstance().getMessageAudioFile(params, messageAudioFileCallback);

                    } else {
                        // There is no local data and no usable remote source: either the url is
                        // empty or the server id is -1.
                        callback.failure(new Exception("Audio record file not found!"));
                    }

                } else {
                    callback.failure(new Exception("Audio record file name is empty!"));
                }
            }
        };
        Thread thread = new Thread(run);
        // The local read and the request run on the new thread, so this method returns at once.
        thread.start();
    }
}
