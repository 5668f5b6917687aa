/*
 * Downloads one URI per queued intent into a file and reports DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR or CANCELLED as local broadcasts that carry the request intent's extras. onHandleIntent
 * reads the request extras, downloadFile resolves the target file, holds a Wi-Fi lock and hands
 * the transfer to FileFetcher.fetch with a DownloadProgressListener. Cancel intents are acted on
 * in onStartCommand on the main thread while the worker thread is still busy. The two threads
 * share the volatile fields currentUri, lastTimestamp, stopRequested and progressListener, and the
 * listener's cancelled flag.
 */
package com.mivorio.dev638528.app990875;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set by a matching cancel or by onDestroy; checked after downloadFile returns to send
     * CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean stopRequested;
    /**
     * URI of the running download, written on the worker thread and read by onStartCommand to
     * match cancel requests.
     */
    private volatile String currentUri;
    /**
     * TIMESTAMP extra of the running request; 0 means none was given.
     */
    private volatile long lastTimestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Set in onCreate; every broadcast goes through it, so they stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the written file, or the existing file when overwrite is false, or null on missing
     * arguments or an IOException (after an error broadcast); throws IllegalArgumentException if a
     * directory target yields no file name.
     */
    private File downloadFile(final String uri, final String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originIntent) {
        if (uri == null || toPath == null) {
            return null;
        }
        File outFile = new File(toPath);
        // For a directory target the name is guessed from the URI, e.g. a URI ending in /a.pdf
        // with toPath /sdcard/dl gives /sdcard/dl/a.pdf.
        if (outFile.isDirectory()) {
            //We'll try to find a file name
            // guessFileName will always return a file name, even for URLs that aren't really files (eg https://www.youtube.com).
            // Hence, this should always be a valid filename
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null)
                //Fail in extreme cases since we don't know what file name to use
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            outFile = new File(outFile, filename);
        }

        // No download and no DOWNLOADING broadcast here, yet onHandleIntent still reports the
        // existing file as DOWNLOADED.
        if (!overwrite && outFile.exists()) {
            return outFile;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // often it was acquired.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    //acquire() can throw UnsupportedOperationException; the download goes on without the lock
                    ex.printStackTrace();
                }
            }
            String outputPath = outFile.getAbsolutePath();
            // Notify the app that the download is starting.
            Intent start = new Intent();
            // DOWNLOADING carries the request extras plus the source URI and the resolved absolute
            // output path.
            start.setAction("com.mivorio.dev638528.app990875.FileDownloader.broadcast.DOWNLOADING");
            start.addCategory(Intent.CATEGORY_DEFAULT);
            if (originIntent != null) {
                start.putExtras(originIntent.getExtras());
            }
            start.putExtra("com.mivorio.dev638528.app990875.extra.FROM_URI", uri);
            start.putExtra("com.mivorio.dev638528.app990875.extra.TO_PATH", outputPath);
            broadcastManager.sendBroadcast(start);

            // Kept in a field so onStartCommand and onDestroy can mark the running fetch as
            // cancelled; onProgress hands that flag back to the fetcher.
            progressListener = new DownloadProgressListener(uri, new Intent(originIntent));
            FileFetcher.fetch(uri, outFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return outFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            //Send broadcast
            sendErrorBroadcast(uri, ex.getMessage(), originIntent);
            return null;
        } finally {
            // Runs whether the fetch succeeded or failed, and releases only a lock that is
            // actually held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void sendCancelledBroadcast(String fromUri, Intent originIntent) {
        // The request extras are copied first, so the FROM_URI put afterwards replaces any value
        // they carried.
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev638528.app990875.FileDownloader.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originIntent != null && originIntent.getExtras() != null) {
            bcast.putExtras(originIntent.getExtras());
        }
        bcast.putExtra("com.mivorio.dev638528.app990875.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(bcast);
    }

    private void sendErrorBroadcast(String fromUri, String errorMsg, Intent originIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev638528.app990875.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originIntent != null) {
            errorIntent.putExtras(originIntent.getExtras());
        }
        errorIntent.putExtra("com.mivorio.dev638528.app990875.extra.FROM_URI", fromUri);
        // The message is the IOException text or the invalid-parameters string.
        errorIntent.putExtra("com.mivorio.dev638528.app990875.extra.ERROR_MESSAGE", errorMsg);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every send method uses broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service also cancels the running download, so a fetch still calling
        // onProgress gets true back.
        stopRequested = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Listener of the current download, replaced per request and read from the main thread.
     */
    volatile DownloadProgressListener progressListener;

    @Override
    protected void onHandleIntent(Intent originIntent) {
        // A cancel is handled in onStartCommand, so the queued cancel intent does nothing here.
        if ("com.mivorio.dev638528.app990875.FileDownloader.action.CANCEL".equals(originIntent.getAction())) {
            return;
        }
        // currentUri and lastTimestamp are published before the download starts so that a cancel
        // arriving meanwhile can match them.
        currentUri = originIntent.getStringExtra("com.mivorio.dev638528.app990875.extra.FROM_URI");
        lastTimestamp = originIntent.getLongExtra("com.mivorio.dev638528.app990875.extra.TIMESTAMP", 0L);
        String toPath = originIntent.getStringExtra("com.mivorio.dev638528.app990875.extra.TO_PATH");
        String acceptHeader = originIntent.getStringExtra("com.mivorio.dev638528.app990875.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = originIntent.getStringArrayListExtra("com.mivorio.dev638528.app990875.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = originIntent.getBooleanExtra("com.mivorio.dev638528.app990875.extra.OVERWRITE", true);
        // A missing URI or path ends the request with an error broadcast, whose FROM_URI may then
        // be null.
        if (currentUri == null || toPath == null) {
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), originIntent);
            return;
        }
        File fromFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, originIntent);
        // A cancel wins over the result: even a fully written file yields CANCELLED rather than
        // DOWNLOADED.
        if (stopRequested) {
            sendCancelledBroadcast(currentUri, originIntent);
            return;
        }
        // Null here means an error was already broadcast, so nothing more is sent.
        if (fromFile != null) {
            // Notify the app that the download is done.
            String outputPath = fromFile.getAbsolutePath();
            Intent completed = new Intent();
            completed.setAction("com.mivorio.dev638528.app990875.FileDownloader.broadcast.DOWNLOADED");
            completed.addCategory(Intent.CATEGORY_DEFAULT);
            if (originIntent != null) {
                completed.putExtras(originIntent.getExtras());
            }
            completed.putExtra("com.mivorio.dev638528.app990875.extra.FROM_URI", currentUri);
            completed.putExtra("com.mivorio.dev638528.app990875.extra.TO_PATH", outputPath);
            broadcastManager.sendBroadcast(completed);
        }
    }

    /**
     * Runs on the main thread as each intent arrives; the cancel intent is still queued afterwards
     * and ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev638528.app990875.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev638528.app990875.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev638528.app990875.extra.TIMESTAMP", 0L);

                /*
                 * A cancel request whose timestamp is older than the current download's timestamp
                 * belongs to an earlier download and is ignored.
                 */
                boolean timestampTest = timestamp == 0L || // No timestamp given. Carry on.
                        lastTimestamp == 0L || // The current download has no timestamp to compare to
                        timestamp >= lastTimestamp; // an older timestamp is a cancellation for an earlier download.
                // A null FROM_URI cancels whatever is running; otherwise the URI must be
                // non-empty, equal currentUri and pass the timestamp test, e.g. with lastTimestamp
                // 100 a cancel stamped 90 is ignored while 100 or 0 goes through.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampTest)) {
                    stopRequested = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // Sent with the cancel intent's extras; onHandleIntent sends a second
                    // CANCELLED with the download's extras once downloadFile returns.
                    sendCancelledBroadcast(currentUri, intent);
                    // Stopping the service leads to onDestroy, and intents still queued are not
                    // handled.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends one PROGRESS broadcast per callback and returns to the fetcher whether to stop.
     */
    private final class DownloadProgressListener implements FileFetcher.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Written on the main thread by onStartCommand or onDestroy, read on the worker thread in
         * onProgress.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Once cancelled, broadcasts stop and true is returned.
         */
        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                Intent progressBcast = new Intent();
                progressBcast.setAction("com.mivorio.dev638528.app990875.FileDownloader.broadcast.PROGRESS");
                progressBcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressBcast.putExtras(originalIntent.getExtras());
                }
                progressBcast.putExtra("com.mivorio.dev638528.app990875.extra.FROM_URI", fromUri);
                progressBcast.putExtra("com.mivorio.dev638528.app990875.extra.PROGRESS_BYTES", progress);
                // Whatever setTotalBytes last stored, or 0 if it was never called.
                progressBcast.putExtra("com.mivorio.dev638528.app990875.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressBcast);
            }
            return cancelled;
        }

        /**
         * Five percent of the total but at least 2 MiB: 100 MiB gives 5 MiB, 10 MiB gives 2 MiB,
         * and a total of 0 gives 2 MiB.
         */
        @Override
        public final int computeChunkSize() {
            //We'll try to break progress in every 5 percent increments
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }
}
