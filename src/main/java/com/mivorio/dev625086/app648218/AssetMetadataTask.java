/*
 * Points a MediaMetadataRetriever at the asset's part of its file descriptor and reuses
 * RemoteMetadataTask's tag reading and release, then deliver() hands the resulting TrackInfo to
 * the callback.
 */
package com.mivorio.dev625086.app648218;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets (title, artist, album, year, genre).
 * TrackInfo.empty() when they cannot be read. The descriptor is closed afterwards.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can cover only a slice
            // of a larger file, such as the app's package.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return RemoteMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // The task owns fd and closes it here whether reading succeeded or failed, so the
            // caller must not use it afterwards.
            RemoteMetadataTask.release(retriever);
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        if (callback != null) {
            callback.onTrackInfo(info);
        }
    }
}
