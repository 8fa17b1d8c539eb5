/*
 * Downloads one URL per queued start intent to a file path on the IntentService worker thread, and
 * reports each stage as a local broadcast. onHandleIntent reads the parameters. downloadFile holds
 * a Wi-Fi lock while HttpDownloader writes the file, and DownloadProgressListener turns its
 * callbacks into progress broadcasts. A cancel action is handled in onStartCommand on the main
 * thread, so it takes effect while a download is running. It sets the volatile flags the worker
 * reads, and currentUrl and timestamp identify the running job so a cancel can be matched against
 * it.
 */
package com.mivorio.dev130378.app278986;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Action of a start intent that asks to cancel a download instead of starting one; FROM_URI
     * and an optional TIMESTAMP choose which job.
     */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev130378.app278986.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI =
            "com.mivorio.dev130378.app278986.extra.FROM_URI";
    private static final String EXTRA_TO_PATH =
            "com.mivorio.dev130378.app278986.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev130378.app278986.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev130378.app278986.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE =
            "com.mivorio.dev130378.app278986.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev130378.app278986.extra.TIMESTAMP";

    private static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev130378.app278986.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS =
            "com.mivorio.dev130378.app278986.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev130378.app278986.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev130378.app278986.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED =
            "com.mivorio.dev130378.app278986.FileDownloader.broadcast.CANCELLED";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev130378.app278986.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev130378.app278986.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev130378.app278986.extra.ERROR_MESSAGE";
    /**
     * Set in onCreate; every broadcast goes through it, so broadcasts reach only receivers
     * registered with LocalBroadcastManager in this process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the worker after the
     * download, hence volatile; nothing shown clears it once set.
     */
    private volatile boolean cancelled;

    private volatile String currentUrl;
    private volatile long timestamp;

    /**
     * Listener of the current download; its own cancel flag is set together with this service's
     * flag so that onProgress starts returning true.
     */
    DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets the flags before teardown, so a download still on the worker thread is reported as
        // cancelled rather than downloaded.
        this.cancelled = true;
        if (this.listener != null)
            this.listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which the cancel check treats as matching any job.
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (currentUrl == null || toPath == null) {
            broadcastError(this.currentUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(this.currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag wins over the result, so even a finished file is reported as cancelled.
        // A null file means an error broadcast was already sent.
        if (this.cancelled) {
            broadcastCancelled(currentUrl, intent);
            return;
        }
        if (file != null)
            broadcastDownloaded(currentUrl, file.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // False only when both timestamps are set and the cancel is older than the
                    // running job. A job stamped 200 ignores a cancel stamped 150 but accepts 250
                    // or 0.
                    boolean timestampOk = !(cancelTimestamp != 0 && this.timestamp != 0 && cancelTimestamp < this.timestamp);
                    // A null URI cancels whatever is running. Otherwise the URI must be non-empty,
                    // equal currentUrl and pass the timestamp check, since && binds tighter than
                    // ||.
                    if (cancelFromUri == null || cancelFromUri.length() > 0 && cancelFromUri.equals(this.currentUrl) && timestampOk) {
                        this.cancelled = true;
                        if (this.listener != null)
                            this.listener.cancelled = true;
                        broadcastCancelled(this.currentUrl, intent);
                        this.stopSelf();
                    }
                }
            }
        }
        // IntentService queues each intent it receives here for onHandleIntent on its worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each broadcast first copies all extras of the start intent and then sets its own keys. A
     * receiver can match it to its request, and the fresh values replace copied ones with the same
     * key.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_DOWNLOADING);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            progressIntent.putExtras(intent.getExtras());
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(progressIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            progressIntent.putExtras(intent.getExtras());
        progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            downloadedIntent.putExtras(intent.getExtras());
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            errorIntent.putExtras(intent.getExtras());
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            cancelledIntent.putExtras(intent.getExtras());
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null after an
     * IOException, which is broadcast as an error.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (uri == null || toPath == null)
            return null;

        File file = new File(toPath);
        // A directory target gets a file name guessed from the URL. If no name is found, the
        // IllegalArgumentException is thrown outside the try block, so no error broadcast is sent.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(uri, null, null);
            if (fileName != null) {
                file = new File(file, fileName);
            }
            else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // With overwrite off, an existing file is returned without network access, and
        // onHandleIntent then reports it as downloaded.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            android.net.wifi.WifiManager manager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if(wifiLock != null) {
                // Without reference counting, a single release frees the lock. Devices that reject
                // acquire still download, only without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // Ignore the exception and continue without the lock.
                    e.printStackTrace();
                }
            }

            String absolutePath = file.getAbsolutePath();
            broadcastDownloading(uri, absolutePath, intent);
            // The listener gets a copy of the start intent to use for its progress broadcasts.
            this.listener = new DownloadProgressListener(uri, new Intent(intent));
            if (uri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpDownloader.openConnection(uri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // Checked before the transfer starts: a listed content type aborts through the
                // IOException path and produces an error broadcast.
                if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpDownloader.download(connection, file, this.listener);
            }

            return file;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), intent);
        }
        finally {
            // Runs on every exit from the try, including errors, so the lock is never left held.
            if(wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Turns HttpDownloader callbacks into progress broadcasts for one download. Its cancelled flag
     * is set from the main thread by onStartCommand or onDestroy.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but never below 2097152. 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 gives 500,000 and so 2097152. Before setTotalBytes the
            // total is 0, which also gives 2097152.
            return Math.max((int)(this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress is broadcast only while not cancelled, and every call hands the cancel flag
            // back to HttpDownloader.
            if (!this.cancelled) {
                broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.originalIntent);
            }
            return this.cancelled;
        }
    }
}
