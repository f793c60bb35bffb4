/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage as a local
 * broadcast. onHandleIntent reads the request extras, and downloadFile resolves the target file,
 * holds a Wi-Fi lock and hands the fetch to FileFetcher with a ProgressListener. The send helpers
 * publish DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each carrying the request's
 * extras. Cancel intents arrive through onStartCommand on the main thread while a download may be
 * running, so the current URI, timestamp and cancel flag are volatile fields shared between the
 * two threads. onCreate must set up broadcastManager before any helper runs.
 */
package com.mivorio.dev455392.app1026522;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling file downloads in the background.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev455392.app1026522.FileDownloader.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev455392.app1026522.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app1026522.extra.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";

    /**
     * Set in onCreate and used by every send helper, so broadcasts stay within this app's process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Per-download callback that turns fetch progress into PROGRESS broadcasts; its cancelled flag
     * is set from the main thread by a cancel or by onDestroy.
     */
    final class ProgressListener implements FileFetcher.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Chunk is 5% of the total but never below 2 MiB: a 100,000,000-byte file gives
            // 5,000,000, while a 10,000,000-byte file gives 500,000 and so gets 2,097,152. Before
            // setTotalBytes is called the total is 0, so the result is 2 MiB.
            return Math.max((int)(totalBytes*0.05), 2*1024*1024);
        }

        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, no further progress is broadcast, and the flag is returned so the
            // fetcher sees the cancel.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, totalBytes, progress, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    ProgressListener progressListener;
    private volatile boolean cancelled;

    /**
     * fromUri and timestamp describe the running download so onStartCommand can match a cancel
     * against it; a timestamp of 0 means the request carried none.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null if an argument is null or the fetch throws IOException.
     * toPath may be a directory, in which case the name comes from the URL.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwriteExisting, Intent passThroughIntent) {
        // Stays null when an argument is null or the fetch throws IOException.
        File file = null;

        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);

            // When the target is a directory, the file name is guessed from the URL. The
            // IllegalArgumentException is caught neither here nor by the caller, so it leaves
            // onHandleIntent.
            if (toFile.isDirectory()) {
                final String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, fileName);
            }

            // An existing file with overwrite off is returned as is, with no fetch, no Wi-Fi lock
            // and no DOWNLOADING broadcast.
            if (overwriteExisting || !toFile.exists()) {
                // acquire a wifi lock during the download
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // The lock is not reference counted, so the single release in finally
                        // frees it however many acquires happened.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException ex) {
                            // A failed acquire is only logged, and the download goes on without
                            // the lock.
                            ex.printStackTrace();
                        }
                    }

                    sendDownloadingBroadcast(fromUri, toFile.getAbsolutePath(), passThroughIntent);
                    // The listener gets a copy of the request intent, so progress broadcasts carry
                    // the same extras. It is stored in the field so a cancel can reach the running
                    // fetch.
                    progressListener = new ProgressListener(fromUri, new Intent(passThroughIntent));
                    FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableContentTypes, progressListener);
                    file = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The error broadcast is sent here and file stays null, so the caller sends no
                    // DOWNLOADED broadcast.
                    sendErrorBroadcast(fromUri, e.getMessage(), passThroughIntent);
                } finally {
                    // Because this is in finally, the lock is freed on success, on IOException and
                    // on any other exception.
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            }
            else file = toFile;
        }

        return file;
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent passThroughIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first, so the FROM_URI and ERROR_MESSAGE values set after them
        // replace any copies with the same keys. The other send helpers keep the same order.
        if (passThroughIntent != null) intent.putExtras(passThroughIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent passThroughIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (passThroughIntent != null) intent.putExtras(passThroughIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent passThroughIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (passThroughIntent != null) intent.putExtras(passThroughIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgressBroadcast(String fromUri, long totalBytes, long progressBytes, Intent passThroughIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (passThroughIntent != null) intent.putExtras(passThroughIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent passThroughIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (passThroughIntent != null) intent.putExtras(passThroughIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every send helper depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both the service flag and the running listener are flagged, so a fetch still in progress
        // sees the cancel.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download request. The flag is reset for
        // each download, so a cancel ends only the one it matched.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which makes any matching cancel pass the time check in
        // onStartCommand.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancel is checked before the file result, so a cancelled download reports CANCELLED
            // even when a file came back. A failed download with no cancel sends nothing more,
            // since downloadFile already sent ERROR.
            if (cancelled) sendCancelledBroadcast(fromUri, intent);
            else if (file != null) sendDownloadedBroadcast(fromUri, file.getAbsolutePath(), intent);
        }
        else sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request, so a cancel is seen here while the
        // worker thread is still busy with a download.
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                final String forUri = intent.getStringExtra(EXTRA_FROM_URI);

                final long stamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel passes the time check when either stamp is 0 or it is no older than the
                // running download. With a download stamped 1000, a cancel stamped 900 is ignored,
                // and one stamped 1000 or 1200 is accepted.
                final boolean timeOK = (stamp == 0 || timestamp == 0 || stamp >= timestamp);

                // A null URI cancels whatever is running, and an empty URI cancels nothing. Any
                // other URI must equal the running download's URI and pass the time check.
                if (forUri == null || (forUri.length() > 0 && forUri.equals(fromUri) && timeOK)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // A matched cancel is broadcast at once with the request's extras.
                    // onHandleIntent sends CANCELLED again once the download returns with the flag
                    // set.
                    sendCancelledBroadcast(fromUri, intent);
                }
            }
        }

        // Cancel intents are also queued to onHandleIntent, which skips them; the downloads queued
        // behind a cancelled one still run.
        return super.onStartCommand(intent, flags, startId);
    }
}
