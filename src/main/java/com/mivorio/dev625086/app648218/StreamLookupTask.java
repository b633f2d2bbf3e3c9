/*
 * Runs one HTTP GET per execute on the AsyncTask worker and passes a two-element array to
 * onPostExecute: slot 0 holds the title and slot 1 the refusal message. An ICY server sends
 * icy-metaint bytes of audio, then one length byte, then the metadata block. The task skips the
 * audio, reads the block and takes StreamTitle from it. A missing header, an I/O error or a header
 * that is not a number yields two nulls.
 */
package com.mivorio.dev625086.app648218;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a stream server what its stream plays now. The stream is opened with ICY metadata
 * requested, and the title is read from the first metadata block
 * (StreamTitle='...';). The listener gets the title, or the server's error message when it
 * refused the stream.
 */
public class StreamLookupTask extends AsyncTask<String, Void, String[]> {

    public interface StreamLookupListener {
        /**
         * @param url          What the stream plays now, or null.
         * @param errorMessage The server's message when it refused the stream, or null.
         */
        void onResult(String url, String errorMessage);
    }

    public StreamLookupListener listener;
    private final int timeoutMs;
    /**
     * Written on the worker thread and read from the main thread, which is why it is volatile.
     */
    private volatile String url;

    public StreamLookupTask(StreamLookupListener listener, long timeoutMs) {
        this.listener = listener;
        // URLConnection takes int milliseconds, so a larger long is capped at Integer.MAX_VALUE;
        // 10000 stays 10000.
        this.timeoutMs = (int) Math.min(Integer.MAX_VALUE, timeoutMs);
    }

    /**
     * The URL given to execute, or null before.
     */
    public final String getUrl() {
        return url;
    }

    @Override
    protected String[] doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Without this header a stream server sends plain audio and no icy-metaint header.
            connection.setRequestProperty("Icy-MetaData", "1");
            int code = connection.getResponseCode();
            // Any status other than 200 counts as a refusal, and its reason phrase becomes the
            // error message.
            if (code != HttpURLConnection.HTTP_OK) {
                return new String[]{null, connection.getResponseMessage()};
            }
            String metaInt = connection.getHeaderField("icy-metaint");
            if (metaInt == null) {
                return new String[]{null, null};
            }
            InputStream in = connection.getInputStream();
            // Example: an icy-metaint of 16000 skips 16000 audio bytes to reach the length byte.
            skipFully(in, Integer.parseInt(metaInt.trim()));
            // The length byte counts 16-byte units, so 2 means 32 bytes. A 0 (no metadata this
            // time) and end of stream (-1 × 16 = -16) both give two nulls.
            int length = in.read() * 16;
            if (length <= 0) {
                return new String[]{null, null};
            }
            byte[] block = new byte[length];
            int read = 0;
            // Stops when the block is full, the stream ends or the task is cancelled; a short read
            // keeps only the bytes that arrived.
            while (read < length && !isCancelled()) {
                int n = in.read(block, read, length - read);
                if (n < 0) break;
                read += n;
            }
            return new String[]{parseStreamTitle(new String(block, 0, read, StandardCharsets.UTF_8)), null};
        } catch (IOException | NumberFormatException e) {
            return new String[]{null, null};
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        // The listener is a public field that may be cleared before the result arrives; in that
        // case the result is dropped.
        if (listener != null) {
            listener.onResult(result[0], result[1]);
        }
    }

    private void skipFully(InputStream in, long count) throws IOException {
        byte[] buffer = new byte[4096];
        // read may return fewer bytes than asked for, and each read asks for at most 4096, so
        // skipping 10000 bytes takes at least three reads.
        while (count > 0 && !isCancelled()) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (n < 0) throw new IOException("stream ended before its metadata");
            count -= n;
        }
    }

    /**
     * Example: "StreamTitle='Band - Song';StreamUrl='';" gives "Band - Song".
     */
    static String parseStreamTitle(String metadata) {
        String key = "StreamTitle='";
        int start = metadata.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        // The title ends at the first "';" after it, or else at the last quote. With no closing
        // quote the last quote is the opening one, so end < start and the result is null;
        // "StreamTitle='';" gives "".
        int end = metadata.indexOf("';", start);
        if (end < 0) {
            end = metadata.lastIndexOf('\'');
        }
        return (end >= start ? metadata.substring(start, end).trim() : null);
    }
}
