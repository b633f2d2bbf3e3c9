package com.mivorio.dev625086.app648218;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file download requests on a separate
 * background thread.
 */
public class FileDownloader extends IntentService {

    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand, so they are volatile for visibility.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    ProgressListener progressListener;

    /**
     * Receives the progress of a running download and broadcasts it until the download is
     * cancelled.
     */
    final class ProgressListener implements HttpDownloader.ProgressCallback {

        /**
         * Set from the main thread by onStartCommand or onDestroy. onProgress returns it to the
         * downloader so a running transfer can see the cancel.
         */
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // Once cancelled, progress broadcasts stop and true is returned on every call.
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Downloads a file.
     *
     * @param fromFile   the URL of a file to download.
     * @param toFile     the local file to save the file to, or the local directory to hold it.
     * @param overwrite  whether to re-download and overwrite the local file if it exists .
     * @param sourceIntent The original intent that initiated the download request.
     */
    private File downloadFile(final String fromFile, final String toFile, final String acceptHeader,
                              final Collection<String> unacceptableContentTypes, final boolean overwrite,
                              final Intent sourceIntent) {
        // Returns null without any broadcast, so onHandleIntent sends nothing for this request.
        if (fromFile == null || toFile == null)
            return null;

        File file = new File(toFile);
        // A directory target gets a name guessed from the URL. The IllegalArgumentException below
        // is not an IOException, so it is not caught here and sends no error broadcast.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromFile, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }
        // This path sends no DOWNLOADING broadcast; the caller still reports it as DOWNLOADED.
        if (file.exists() && !overwrite) {
            // Keep the existing file when overwriting is not requested
            return file;
        }

        // Keep Wi-Fi awake while the download runs
        WifiManager wifiManager =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiLock wakeLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wakeLock != null) {
                // Non-counted, so one release frees the lock however often it was acquired.
                wakeLock.setReferenceCounted(false);
                try {
                    wakeLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Continue without the lock
                    e.printStackTrace();
                }
            }

            final String to_path = file.getAbsolutePath();

            // Send a first signal right away that we're doing something
            sendModifiedDownloadingBroadcast(fromFile,to_path,sourceIntent);

            // Holds its own copy of the intent. A new listener is made per download, and cancel
            // requests flag whichever one is current.
            progressListener = new ProgressListener(fromFile, new Intent(sourceIntent));
            if (fromFile == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection con = HttpDownloader.open(fromFile, acceptHeader, null, 30000, 60000);
            if (con != null) {
                if (unacceptableContentTypes != null && HttpDownloader
                        .isUnacceptableContentType(con, unacceptableContentTypes)) {
                    // FileNotFoundException is an IOException, so it ends in the error broadcast
                    // below.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                // Raises an exception if the download fails
                HttpDownloader.download(con, file, progressListener);
            }

            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromFile, e.getMessage(), sourceIntent);
        } finally {
            // Runs on success and failure alike. The isHeld check covers the case where acquire
            // failed above.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        return null;
    }

    /**
     * Sends the progress of the current download.
     *
     * @param url        The URL of the file being downloaded.
     * @param progressBytes The number of bytes downloaded so far.
     * @param totalBytes The total number of bytes of the file.
     * @param sourceIntent The original intent that initiated the download request.
     */
    private void sendProgressBroadcast(String url, long progressBytes, long totalBytes, Intent sourceIntent) {
        // Create the broadcast and transfer the status and metadata
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // Source extras are copied first, so the extras put after them win on any shared key.
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendModifiedDownloadingBroadcast(String url, String to_path, Intent sourceIntent) {
        // Create the broadcast and transfer the status and metadata
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends that a download request was cancelled.
     *
     * @param sourceIntent The original intent that initiated the download request.
     */
    private void sendCancelledBroadcast(String url, Intent sourceIntent) {
        // Create the broadcast and transfer the status and metadata
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends that a download request failed.
     *
     * @param errorMessage The error message for the file that could not be downloaded.
     * @param sourceIntent The original intent that initiated the download request.
     */
    private void sendErrorBroadcast(String url, String errorMessage, Intent sourceIntent) {
        // Create the broadcast and transfer the status and metadata
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so the service stops once done.
        if ("com.mivorio.dev625086.app648218.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // A cancel of an earlier request does not carry over to this one.
        cancelled = false;
        // Extract from the initial Intent the parameters to the downloadFile request, and call it
        sourceUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
        // 0 means the request carries no timestamp, and any cancel for this URI will match it.
        timestamp = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.mivorio.dev625086.app648218.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so a missing extra re-downloads over an existing file.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev625086.app648218.extra.OVERWRITE", true);

        Intent sourceIntent = intent;
        // Both the URI and the target path are required.
        if (sourceUri == null || toPath == null) {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters),
                    sourceIntent);
        } else {
            // This is actually a blocking call
            File downloadedFile =
                    downloadFile(sourceUri, toPath, acceptHeader, unacceptableContentTypes, overwrite, sourceIntent);

            if (cancelled) {
                // Cancellation overrules whether or not the file was actually downloaded
                sendCancelledBroadcast(sourceUri, sourceIntent);
            } else if (downloadedFile != null) {
                sendModifiedDownloadedIntent(sourceUri, downloadedFile.getAbsolutePath(),
                        sourceIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent runs one intent at
            // a time and would only see it after the current download returns.
            if (action != null && action.equals("com.mivorio.dev625086.app648218.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev625086.app648218.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev625086.app648218.extra.TIMESTAMP", 0);

                // Examples: a cancel stamped 120 against a running 100 matches. A cancel stamped
                // 80 against 100 is an older request and is ignored. Either side being 0 always
                // matches.
                boolean isCurrent = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);

                // A null URI cancels whatever is running. An empty URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && isCurrent)) {
                    cancelled = true;

                    // Also stop the running download
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // Sent at once with the cancel intent's extras. onHandleIntent sends another
                    // with the source intent's extras when downloadFile returns.
                    sendCancelledBroadcast(sourceUri, intent);
                }
            }
        }

        // The intent is still handed on, and the base class queues it for onHandleIntent. Queued
        // downloads still run after a cancel, and the service stops once its queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel the service and the running download
        cancelled = true;
        // Flags are set before super.onDestroy so the worker sees the cancel while it unwinds.
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    private void sendModifiedDownloadedIntent(String sourceUri, String toFile,
                                            Intent sourceIntent) {
        // Create the broadcast and transfer the status and metadata
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev625086.app648218.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev625086.app648218.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev625086.app648218.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }
}
