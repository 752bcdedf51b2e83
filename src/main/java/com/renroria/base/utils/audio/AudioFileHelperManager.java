package com.renroria.base.utils.audio;

import android.content.Context;

import com.renroria.RenroRiaApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Singleton that keeps the audio files of messages under one app directory, one sub directory
 * per conversation. A file holds the record as it is played: 8 kHz mono 16-bit little-endian
 * PCM, with no header. The same bytes are uploaded to the server and downloaded from it.
 */
public class AudioFileHelperManager {

    private static final String APP_DIR = "audio_messages";
    /**
     * A file is read back in chunks of 640 bytes, 40 ms each; the last chunk is padded with
     * silence, so every chunk has the same length.
     */
    private static final int CHUNK_SIZE = 640;

    private static AudioFileHelperManager mInstance = null;

    public static AudioFileHelperManager getInstance() {
        if (mInstance == null) {
            mInstance = new AudioFileHelperManager();
        }
        return mInstance;
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, and the internal files
     * dir is used then.
     */
    private File getAppDir() {
        Context context = RenroRiaApp.getAppContext();
        File baseDir = context.getExternalFilesDir(null);
        if (baseDir == null) {
            baseDir = context.getFilesDir();
        }
        return new File(baseDir, APP_DIR);
    }

    private File getFile(String subDir, String fileName) {
        return new File(new File(getAppDir(), subDir), fileName);
    }

    /**
     * Writes the record's bytes, at most as many as duration milliseconds hold (16 bytes a
     * millisecond).
     */
    public synchronized void writeAudioStreamToFile(String subDir, String fileName, ArrayList<byte[]> record, long duration) {
        File file = getFile(subDir, fileName);
        // Creates the conversation dir on the first write. The result is not checked, because a
        // failure surfaces as the IOException of the open below.
        file.getParentFile().mkdirs();

        // For example, a duration of 2500 ms keeps at most 40000 bytes, and the last buffer used
        // may be written only in part. A duration of zero or less gives an empty file.
        long bytesLeft = duration * AudioRecorder.SAMPLE_PER_SEC * 2 / 1000;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            for (byte[] buffer : record) {
                if (bytesLeft <= 0) {
                    break;
                }
                // The minimum never exceeds buffer.length, so the cast to int cannot overflow.
                int length = (int) Math.min(buffer.length, bytesLeft);
                out.write(buffer, 0, length);
                bytesLeft -= length;
            }
        } catch (IOException e) {
            // A write error is only logged, and the bytes already written stay in the file.
            e.printStackTrace();
        }
    }

    /**
     * Writes the body of a successful download as the message's file and closes the response. A
     * failed request or a broken download leaves no file behind.
     */
    public synchronized void writeAudioStreamResponseToFile(String subDir, String fileName, Response data) {
        File file = getFile(subDir, fileName);
        file.getParentFile().mkdirs();

        ResponseBody body = data.body();
        try {
            if (data.isSuccessful() && body != null) {
                try (InputStream in = body.byteStream(); OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The streams are already closed by their try-with-resources at this point, so the
            // half-written file can be deleted.
            file.delete();
        } finally {
            // Closing the response also releases the connection when the body was never read.
            data.close();
        }
    }

    /**
     * Returns an empty list when the file is missing or cannot be read.
     */
    public synchronized ArrayList<byte[]> readAudioStreamFromFile(String subDir, String fileName) {
        ArrayList<byte[]> record = new ArrayList<>();
        File file = getFile(subDir, fileName);
        if (!file.exists()) {
            return record;
        }

        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] chunk = new byte[CHUNK_SIZE];
            int filled = 0;
            int read;
            // read may return fewer bytes than asked, so a chunk is filled across several calls
            // before it is added.
            while ((read = in.read(chunk, filled, CHUNK_SIZE - filled)) != -1) {
                filled += read;
                if (filled == CHUNK_SIZE) {
                    // A new array for each chunk, because the list keeps a reference to the old
                    // one.
                    record.add(chunk);
                    chunk = new byte[CHUNK_SIZE];
                    filled = 0;
                }
            }
            // The rest of the last chunk keeps its zero bytes, which are 16-bit silence. For
            // example, a 1000-byte file gives two chunks, the second holding 360 data bytes and
            // 280 zero bytes.
            if (filled > 0) {
                record.add(chunk);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read error drops the chunks already read, so a caller never gets part of a file.
            record.clear();
        }
        return record;
    }

    /**
     * Returns null when the message has no file here.
     */
    public synchronized File getAudioStreamFile(String subDir, String fileName) {
        File file = getFile(subDir, fileName);
        return file.exists() ? file : null;
    }

    /**
     * True when the file is gone afterwards, also when it was never there.
     */
    public synchronized boolean removeFile(String subDir, String fileName) {
        File file = getFile(subDir, fileName);
        return !file.exists() || file.delete();
    }

    public synchronized void removeConversationDir(String dir) {
        removeRecursively(new File(getAppDir(), dir));
    }

    public synchronized void removeAppDir() {
        removeRecursively(getAppDir());
    }

    private void removeRecursively(File file) {
        // listFiles is null for a plain file or a missing path, which ends the recursion. A
        // directory is emptied first, since File.delete fails on a directory that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeRecursively(child);
            }
        }
        file.delete();
    }
}
