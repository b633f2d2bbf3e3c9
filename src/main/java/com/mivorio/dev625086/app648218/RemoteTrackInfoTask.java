/*
 * Fetches the one-line status page from the host and port that serve a stream URL, then parses its
 * counters and song title into a StreamInfo. load stores the URL and any error code in volatile
 * fields. deliver reads them, calls onError first when a code was set, and then always calls
 * onStreamInfo, with empty info after a failure. readPage caps how much of the page is read, and
 * parse turns the text into fields or returns null.
 */
package com.mivorio.dev625086.app648218;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status page of the stream server that serves a URL (SHOUTcast's /7.html, one line
 * "current,status,peak,max,unique,bitrate,song title") into a StreamInfo. When the server has no
 * such page, the listener is told onError(url, code) and then gets StreamInfo.empty().
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, StreamInfo> {

    /**
     * The server answered with an HTTP error: it has no status page.
     */
    public static final int ERROR_HTTP = -1;
    /**
     * The server could not be reached or stopped answering.
     */
    public static final int ERROR_NETWORK = -2;
    /**
     * The page is not a status page.
     */
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    public interface Listener {
        void onStreamInfo(StreamInfo info);

        /**
         * @param url       The URL given to the task.
         * @param errorCode ERROR_HTTP, ERROR_NETWORK or ERROR_NOT_STATUS_PAGE.
         */
        void onError(String url, int errorCode);
    }

    private final Listener listener;
    private volatile String url;
    /**
     * Zero means no error; load sets one of the ERROR_ values and deliver checks it.
     */
    private volatile int errorCode;

    public RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * The URL given to execute, or null before.
     */
    public final String getUrl() {
        return url;
    }

    @Override
    protected StreamInfo load(String source) {
        url = source;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(source);
            // Only protocol, host and port are kept, so a path such as /live/stream is replaced by
            // /7.html. A URL without a port passes -1, which means the protocol's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast serves the page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, redirects included, counts as ERROR_HTTP.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return StreamInfo.empty();
            }
            StreamInfo info = parse(readPage(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
                return StreamInfo.empty();
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void deliver(StreamInfo info) {
        if (listener == null) {
            return;
        }
        // The empty info still follows the error, so each delivery ends with exactly one
        // onStreamInfo.
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onStreamInfo(info);
    }

    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The cap is checked before each 4096-byte read, so the text can reach at most
        // MAX_PAGE_BYTES plus 4095 bytes, for example 65535 bytes plus one full buffer.
        while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Example: "<html><body>3,1,9,100,2,128,Band - Song</body></html>". The song title may hold
     * commas. Returns null when the page does not read as a status line.
     */
    static StreamInfo parse(String page) {
        // Strips every HTML tag and the surrounding whitespace, leaving the bare status line.
        String line = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title intact: "3,1,9,100,2,128,Band - Song, Live"
        // gives a seventh field "Band - Song, Live".
        String[] fields = line.split(",", 7);
        // Six numeric fields are required; without a seventh field the title becomes empty.
        if (fields.length < 6) {
            return null;
        }
        try {
            StreamInfo info = new StreamInfo();
            // For the example line this gives 3 current listeners, online 1, peak 9, max 100, 2
            // unique listeners and bitrate 128.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.nowPlaying = (fields.length > 6 ? fields[6].trim() : "");
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
