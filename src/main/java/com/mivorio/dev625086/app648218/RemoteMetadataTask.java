/*
 * Fetches the tags of a remote audio file with MediaMetadataRetriever. load points the retriever
 * at the URL, readTags gathers five tag strings into a TrackInfo, and release frees the retriever
 * on every path. deliver hands the resulting TrackInfo to the callback, if one was given.
 */
package com.mivorio.dev625086.app648218;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file on a server (title, artist, album, year, genre).
 * TrackInfo.empty() when they cannot be read.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo load(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passing a header map selects the form of setDataSource that opens a network URL; the
            // map is empty, so no extra headers are sent.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }

    /**
     * TrackInfo.empty() when the file has none of the tags.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // If any one tag is present, the missing ones stay null in the TrackInfo.
        if (title == null && artist == null && album == null && year == null && genre == null) {
            return TrackInfo.empty();
        }
        return new TrackInfo(title, artist, album, year, genre);
    }

    static void release(MediaMetadataRetriever retriever) {
        // Errors while releasing are dropped so they never replace the result already chosen.
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
