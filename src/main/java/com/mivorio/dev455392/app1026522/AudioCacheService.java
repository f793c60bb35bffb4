/*
 * Keeps an in-memory AudioCacheMap for the current cache file and coordinates four helper services
 * through local broadcasts. FileDownloader fetches audio, AudioCacheLoader and AudioCacheSaver
 * read and write cache files, and AudioCacheUpdater records downloads that finish after the
 * current file has changed. Requests arrive through public calls such as startDownload, select,
 * mergeAndDelete and delete, or through onStartCommand actions. Each request starts a helper and
 * records what is in flight in loadingFile, savingFile, queuedFile or pendingDownloads. The four
 * inner receivers match replies against that state, update the map, rebroadcast an AudioCache
 * event and drop the foreground notification when foregroundCount returns to zero. lastChangeTime
 * and lastSaveTime decide whether saveIfChanged starts a save.
 */
package com.mivorio.dev455392.app1026522;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev455392.app1026522.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Service that manages downloading via intents to/from files in an
 * AudioCacheMap.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {
    /**
     * Sent by startDownload instead of starting a download when the item is marked cached and its
     * file still exists on disk. It carries the key as FROM_URI and the file path as TO_PATH, the
     * same extras a DOWNLOADED event carries.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for cancelled downloads, where the argument is an item key, and for cancelled
     * cache loads or saves, where it is a cache filename. In every case the value travels under
     * FROM_URI.
     */
    void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reported from the FileDeleter callback in delete and from mapCallback when a map reports a
     * successful removal. Listeners receive the key and the path that was removed.
     */
    void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listeners get the same DOWNLOADED event whether the current map was updated directly or
     * AudioCacheUpdater recorded the item in another cache file.
     */
    void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure event with an empty FILE extra. It is used when a load, save or download
     * fails without an error message to pass on.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError but adds ERROR_MESSAGE and the item key, so a
     * receiver can tell the two kinds apart by which extras are present.
     */
    void broadcastErrorMessage(final String key,
        final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces under EXTRA_FILENAME that a cache file has become usable, either after a plain
     * load or after a merge-and-delete.
     */
    void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles replies from AudioCacheLoader. A plain LOADED reply is accepted only while its file
     * is still currentFile, so a load overtaken by another select is ignored. Replies flagged
     * MERGE_AND_DELETE take the merge path instead. Cancel, not-found and error replies clear
     * loadingFile only when they name the file being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (("com.mivorio.dev455392.app1026522.AudioCacheLoader.broadcast.LOADED").equals(action)) {
                final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);

                // An absent or empty filename is dropped, so such a LOADED reply changes nothing.
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(
                        "com.mivorio.dev455392.app1026522.extra.MERGE_AND_DELETE", false)) {
                        // A reply for the current file itself is ignored here, so this path never
                        // deletes the file that currentFile names.
                        if (filename.length() > 0 &&
                            !filename.equals(currentFile)) {
                            // Merge-and-delete works in three steps. The map loaded for filename
                            // absorbs the current in-memory entries. It then becomes the current
                            // cache and is registered under currentFile. Finally the loaded file is
                            // deleted, marked not found and removed from the registry.
                            AudioCacheMap map = findCache(filename);

                            // findCache returns null when no map is registered under the loaded
                            // name. In that case nothing is merged, deleted, marked or broadcast.
                            if (map != null) {
                                if (map != null) {
                                    // Both listeners are attached to the adopted map so that its
                                    // status and delete events reach this service once it becomes
                                    // current.
                                    map.deleteListener = mapCallback;
                                    map.statusListener = itemListener;

                                    // The merge is skipped when the loaded map already is the
                                    // current one or when no map is current, so merge never
                                    // receives its own map or null.
                                    if (map != AudioCacheService.this.cache &&
                                        AudioCacheService.this.cache != null) {
                                        map.merge(AudioCacheService.this.cache);
                                    }

                                    AudioCacheService.this.cache = map;
                                    // After this, findCache(currentFile) returns the merged map
                                    // instead of the previous one, and the next save of
                                    // currentFile writes it.
                                    registerCache(AudioCacheService.this.currentFile,
                                        AudioCacheService.this.cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(result -> { }).execute(path);
                                }
                                // Marking the name as not found makes later mergeAndDelete calls
                                // for the same file return early, even before the asynchronous
                                // delete has finished.
                                markNotFound(AudioCacheService.this, filename);
                                // Only the registry entry for the merged-away name goes away. Its
                                // map object lives on as the current cache under currentFile.
                                if (filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                // Bumping lastChangeTime makes hasChanges true, so the next
                                // saveIfChanged writes the merged result to currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // If a map is registered under this name, selectCache with saveCurrent
                        // true merges the map that was current during the load into it and makes
                        // it current. Items touched while the load ran are therefore kept.
                        selectCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if (("com.mivorio.dev455392.app1026522.AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
                final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);

                // Only the load this service is waiting for is reported. A cancel reply for any
                // other name is dropped and loadingFile stays as it is.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if (("com.mivorio.dev455392.app1026522.AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action)) {
                final String name = intent
                    .getStringExtra(EXTRA_FILENAME);
                // For a merge request the missing file is remembered in preferences, so
                // mergeAndDelete skips it next time. For a plain load no map is created and
                // listeners get a generic error.
                if (intent.getBooleanExtra("com.mivorio.dev455392.app1026522.extra.MERGE_AND_DELETE",
                    false)) {
                    markNotFound(AudioCacheService.this, name);
                } else {
                    // Report error for initial load
                    if (name != null && name.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if (("com.mivorio.dev455392.app1026522.AudioCacheLoader.broadcast.ERROR").equals(action)) {
                final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);

                // Errors during merge-and-delete are not reported. The current cache stays as it
                // was, and because the file is not marked not found a later mergeAndDelete may
                // request it again.
                if (!intent.getBooleanExtra(
                        "com.mivorio.dev455392.app1026522.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }

                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. Every outcome for the file being saved clears
     * savingFile and then loads queuedFile if it is non-empty, so a queued load starts only after
     * that save has ended. Only a SAVED reply advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (("com.mivorio.dev455392.app1026522.AudioCacheSaver.broadcast.SAVED").equals(action)) {
                final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);

                // Replies naming any file other than savingFile are ignored. This also covers
                // replies that arrive after onDestroy or onCreate reset savingFile to empty.
                if (filename != null && filename.equals(savingFile)) {
                    // hasChanges is false from here until the next status change or load bumps
                    // lastChangeTime past this time.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    // loadFile sets loadingFile and also clears queuedFile itself when the names
                    // match. The assignment after it covers the case where loadFile refused
                    // because the same file was already loading.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if (("com.mivorio.dev455392.app1026522.AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
                final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
                // A cancelled save leaves lastSaveTime unchanged, so hasChanges stays true and the
                // next saveIfChanged writes the file again.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if (("com.mivorio.dev455392.app1026522.AudioCacheSaver.broadcast.ERROR").equals(action)) {
                final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
                // A failed save is reported with the generic ERROR event without the filename.
                // lastSaveTime is not touched, so the changes still count as unsaved.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater. Each outcome for a key still in pendingDownloads
     * removes the key and releases one foregroundCount slot. A SAVED reply also fires the autoplay
     * intent and broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev455392.app1026522.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent
                    .getStringExtra("com.mivorio.dev455392.app1026522.extra.KEY");

                // The key must be non-empty. A SAVED reply without one neither broadcasts nor
                // releases a foreground slot.
                if (key != null && key.length() > 0) {
                    final String path = intent
                        .getStringExtra("com.mivorio.dev455392.app1026522.extra.PATH");

                    // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's reply. A
                    // PendingIntent that was cancelled meanwhile is ignored, so the bookkeeping
                    // below still runs.
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent
                            .getParcelableExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (final PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Keys not pending in this instance are still announced as downloaded but
                    // leave foregroundCount and the notification alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // An emptied set is dropped to null. isPending and addPending both
                            // accept the null case.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        // The count is clamped, so unmatched replies cannot drive it negative. For
                        // example, with a count of 1 and two replies it goes to 0 and then to -1,
                        // which is reset to 0, and each time the cache is saved if changed and the
                        // notification is removed.
                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev455392.app1026522.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent
                    .getStringExtra("com.mivorio.dev455392.app1026522.extra.KEY");

                // Cancelled and failed updates send no broadcast of their own. They only release
                // the pending key and its foreground slot.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev455392.app1026522.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent
                    .getStringExtra("com.mivorio.dev455392.app1026522.extra.KEY");

                // Same release as for a cancelled update. The downloaded file is not recorded in
                // the other cache file.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader broadcasts. A reply updates the in-memory map when it was started
     * under the current cache file or when the map already holds its key. PROGRESS updates the
     * shared notification, and DOWNLOADED for another cache file is also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent
                .getStringExtra("com.mivorio.dev455392.app1026522.extra.AUDIO_CACHE_FILENAME");

            // currentFile may have changed since startDownload stamped AUDIO_CACHE_FILENAME. For
            // example, a download starts under a, the user selects b, and the reply arrives naming
            // a, so isCurrentFile is false.
            final boolean isCurrentFile = filename != null &&
                filename.equals(currentFile);

            if (("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.DOWNLOADING").equals(action)) {
                final String key = intent
                    .getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");

                // cache.contains lets a reply for an older file still update the current map when
                // that map holds the same key.
                if (key != null && key.length() > 0 &&
                    (isCurrentFile || cache.contains(key))) {
                    final String path = intent
                        .getStringExtra("com.mivorio.dev455392.app1026522.extra.TO_PATH");

                    cache.setStatus(key, CacheStatus.DOWNLOADING);
                    // pendingDownloads is a set, so a key already added by startDownload is not
                    // added twice.
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }

            if (("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.DOWNLOADED").equals(action)) {
                final String key = intent
                    .getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                    (isCurrentFile || cache.contains(key))) {
                    final String path = intent
                        .getStringExtra("com.mivorio.dev455392.app1026522.extra.TO_PATH");

                    // The item is marked cached as well as downloaded. startDownload without
                    // overwrite then reports ALREADY_IN_CACHE for as long as the file exists.
                    cache.setCached(key, true);
                    cache.setStatus(key, CacheStatus.DOWNLOADED);

                    if (intent.getBooleanExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent
                            .getParcelableExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (final PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Evaluated before the key is removed below, where isPending would turn false.
                    // For the current file a foreground slot is released even when the key was not
                    // pending in this instance.
                    boolean isPending = isCurrentFile || isPending(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Sent before the foreground count is released, so listeners hear of the
                    // download before any save the release may start.
                    broadcastDownloaded(key, path);

                    if (isPending) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A finished download for another cache file (AUDIO_CACHE_FILENAME is not
                // currentFile) is handed to AudioCacheUpdater. All extras from the downloader are
                // copied first. The filename, KEY and PATH are then set explicitly, so the updater
                // gets them under the names it reads.
                if (!isCurrentFile) {
                    final String path = intent
                        .getStringExtra("com.mivorio.dev455392.app1026522.extra.TO_PATH");

                    // All three values must be non-empty. Otherwise the updater is not started and
                    // the finished download is not recorded in the other cache file.
                    if (filename != null && !filename.isEmpty() && key != null &&
                        !key.isEmpty() && path != null && !path.isEmpty()) {
                        final Intent updateIntent = new Intent(
                            "com.mivorio.dev455392.app1026522.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra(
                            "com.mivorio.dev455392.app1026522.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.mivorio.dev455392.app1026522.extra.KEY", key);
                        updateIntent.putExtra("com.mivorio.dev455392.app1026522.extra.PATH", path);

                        // ContextCompat.startForegroundService starts a foreground service on
                        // Android O and later, where the started service has to call
                        // startForeground promptly, and a plain service on older versions.
                        ContextCompat.startForegroundService(AudioCacheService.this,
                            updateIntent);
                    }
                }
            } else if (("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.PROGRESS").equals(action)) {
                final String key = intent
                    .getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                    (isCurrentFile || cache.contains(key))) {
                    // Both values default to 0 when absent. With a total of 0, NotificationCompat
                    // removes the progress bar instead of showing one.
                    final long current = intent.getLongExtra(
                        "com.mivorio.dev455392.app1026522.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra(
                        "com.mivorio.dev455392.app1026522.extra.TOTAL_BYTES", 0);

                    final String path = intent
                        .getStringExtra("com.mivorio.dev455392.app1026522.extra.TO_PATH");
                    // The display name is the last path segment. For example, /data/cache/song.mp3
                    // gives song.mp3, a path with only backslashes is cut at the last backslash,
                    // and a path with neither separator is shown whole.
                    String displayName = "";
                    if (path != null) {
                        displayName = path;
                        int i = displayName.lastIndexOf('/');
                        if (i < 0) {
                            i = displayName.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            displayName = displayName.substring(i + 1);
                        }
                    }

                    // The single shared builder is reused, and notify with the foreground id
                    // replaces the notification's content in place instead of adding a second one.
                    final Notification notification = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int) total, (int) current, false).build();
                    notificationManager.notify(R.id.audio_download_notification,
                        notification);
                }
            } else if (("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.CANCELLED").equals(action)) {
                final String key = intent
                    .getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                    (isCurrentFile || cache.contains(key))) {
                    // CANCELLED is stored on the item before the broadcast, so listeners that
                    // query getStatus on receipt see the new status.
                    cache.setStatus(key, CacheStatus.CANCELLED);
                    broadcastCancelled(key);

                    // Same release rule as for DOWNLOADED: the current file or a pending key frees
                    // one foreground slot.
                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.ERROR").equals(action)) {
                final String key = intent
                    .getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI");

                if (key != null && key.length() > 0 &&
                    (isCurrentFile || cache.contains(key))) {
                    cache.setStatus(key, CacheStatus.ERROR);

                    final String errorMessage = intent
                        .getStringExtra("com.mivorio.dev455392.app1026522.extra.ERROR_MESSAGE");

                    // A non-empty downloader message is passed on with the key. Otherwise
                    // listeners get the generic error with no key.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(key, errorMessage);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Number of showForeground calls not yet matched by a finished, cancelled or failed download.
     * When it returns to zero the cache is saved if changed and the notification is removed.
     */
    private int foregroundCount;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the current map belongs to. It is empty until select, or a load that
     * reaches selectCache, picks a file.
     */
    private String currentFile = "";
    /**
     * Set when a SAVED reply for savingFile arrives. hasChanges compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Bumped by every item status change through itemListener and by successful loads and merges.
     */
    private long lastChangeTime;
    /**
     * Name of the file AudioCacheSaver is writing, or empty. startSave refuses a second save of
     * the same name until a saver reply clears it.
     */
    private String savingFile;
    /**
     * Name of the file AudioCacheLoader is reading, or empty. loadFile refuses to request the same
     * name twice while it is set.
     */
    private String loadingFile;
    /**
     * File waiting to be loaded once the running save ends. The saver receiver loads it, and
     * loadFile and the loader receiver clear it.
     */
    private String queuedFile = "";

    /**
     * Keys of the downloads controlled by this service.
     */
    private Set<String> pendingDownloads;

    /**
     * Obtained in onCreate and used to post progress updates under the foreground notification id.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    /**
     * Static registry of maps by cache filename, shared by every instance in the process and
     * created lazily by registerCache. findCache reads it.
     */
    private static Map<String, AudioCacheMap> caches;

    /** The delete callback given to each AudioCacheMap */
    private AudioCacheMap.DeleteListener mapCallback =
        new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(final String key,
                final String path, final boolean result) {
                // A failed delete is reported as an error message containing the path, built from
                // the unable_to_delete_file string.
                if (result) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file,
                            path));
                }
            }
        };

    /**
     * mapCallback is already assigned at this point because it is declared earlier. getCapacity
     * gives 1024.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCapacity(), mapCallback);

    /** The interface passed to each AudioCacheMap for status notifications */
    private StatusListener itemListener = new StatusListener() {
            // Every status change marks the cache as changed, broadcasts STATUS_CHANGE and then
            // forwards the change to statusListener if one is set.
            @Override
            public final void onStatusChanged(final String key, final CacheStatus status) {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatus(key, status);

                if (statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        };

    /**
     * Fixed capacity of 1024 passed to every AudioCacheMap this service creates.
     */
    static int getCapacity() {
        return 1024;
    }

    /**
     * Each call counts one more active download. startForeground with the same id replaces the
     * notification, so one notification stands for all active downloads.
     */
    private void showForeground(final Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live service the save happens directly. Otherwise a SAVE_CACHE intent flagged
     * ONLY_IF_CHANGED starts the service, and onStartCommand saves only if hasChanges is true.
     */
    static void requestSave(final Context context,
        final AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            final Intent intent = new Intent(ACTION_SAVE_CACHE, null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * A null map removes the entry, and a null or empty key is ignored. ConcurrentHashMap rejects
     * null keys and values, and these checks keep both out.
     */
    public static void registerCache(final String key, final AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Stores notfound_ followed by the key as true in private preferences named after this class,
     * so the mark survives restarts. isNotFound reads the same entry.
     */
    private static void markNotFound(final Context context, final String key) {
        if (key != null && key.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under filename before the saver starts, so findCache(filename) returns
     * it while the save runs. A name equal to savingFile is skipped, which prevents two saves of
     * one file at once.
     */
    private void startSave(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null &&
            !filename.equals(savingFile)) {
            final Intent saver = new Intent(this, AudioCacheSaver.class);

            registerCache(filename, map);
            saver.putExtra(EXTRA_FILENAME, filename);

            savingFile = filename;
            // On Android O and later AudioCacheSaver must call startForeground soon after this
            // start.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * With no registered map for key, an empty map becomes current and the file is requested from
     * the loader. Its LOADED broadcast later selects the loaded map. An existing map gets this
     * service's listeners reattached, because registered maps are shared through the static
     * registry. currentFile changes in both branches.
     */
    private void selectCache(final String key, final boolean saveCurrent) {
        // A found map is adopted as it is. A missing one leads to an empty placeholder plus a load
        // request.
        AudioCacheMap map = findCache(key);

        if (map == null) {
            this.cache = new AudioCacheMap(getCapacity(), mapCallback);
            this.cache.statusListener = itemListener;
            registerCache(key, this.cache);

            loadFile(key);
        } else {
            map.deleteListener = mapCallback;
            map.statusListener = itemListener;

            if (saveCurrent && this.cache != null && map != this.cache) {
                map.merge(this.cache);
            }

            this.cache = map;
        }

        currentFile = key;
    }

    /**
     * Returns false for a null or empty key and for any file never marked by markNotFound.
     */
    private static boolean isNotFound(final Context context, final String key) {
        boolean result = false;

        if (key != null && key.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + key, false);
            }
        }

        return result;
    }

    /**
     * Returns null for a null or empty key and before any map has been registered.
     */
    public static AudioCacheMap findCache(final String key) {
        return key != null && key.length() > 0 && caches != null ?
            caches.get(key) : null;
    }

    /**
     * Always saves under currentFile. If currentFile is empty, startSave does nothing.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * The status travels as its enum name, and the item key goes under the FILE extra.
     */
    private void broadcastStatus(final String key, final CacheStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only when the reply names the file in savingFile, after lastSaveTime has been updated.
     */
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The map is registered under currentFile before saving, so it can still be found by name
     * after selectCache replaces this.cache.
     */
    private void saveCurrent() {
        registerCache(currentFile, cache);
        saveFile(currentFile);
    }

    /**
     * For example, a change at 2000 ms and a last save at 1500 ms gives true. After a SAVED reply
     * stamps 2500 ms it gives false until the next change.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and shared by startDownload and the PROGRESS handler. The channel id audio_cache
     * matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (builder == null) {
            builder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("").setOnlyAlertOnce(true).setOngoing(true)
                .setShowWhen(false);
        }

        return builder;
    }

    /**
     * Saves the current map under the given name, whichever file that name refers to.
     */
    private void saveFile(final String filename) {
        startSave(filename, cache);
    }

    /**
     * Add a key to an in-memory list of downloads controlled by this
     * AudioCacheService.
     *
     * @param key
     *            The key of the download item.
     */
    private void addPending(final String key) {
        // Created lazily, because the receivers set the field back to null whenever the last key
        // is removed.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * @param key The key of the item to get the progress of
     * @return The progress of the item with the specified key
     */
    @Override
    public int getProgress(final String key) {
        // Returns -1 when no map exists, for example after onDestroy has cleared it.
        return cache != null ? cache.getProgress(key) : -1;
    }

    /**
     * Set the progress of an item.
     *
     * @param key
     *            The key of the item to set the progress value of
     * @param progress
     *            The progress value to set
     */
    public void setProgress(final String key, final int progress) {
      if (cache != null) {
          cache.setProgress(key, progress);
      }
    }

    /**
     * Set the progress and status of an item.
     *
     * @param key
     *            The key of the item to set the progress value of
     * @param progress
     *            The progress value to set
     * @param status
     *            The status value to set
     */
    public void setProgressAndStatus(final String key, final int progress,
        final CacheStatus status) {
      if (cache != null) {
          cache.setProgressAndStatus(key, progress, status);
      }
    }

    /**
     * Set the status of an item.
     *
     * @param key
     *            The key of the item to set the status value of
     * @param status
     *            The status value to set
     */
    public void setStatus(final String key, final CacheStatus status) {
      if (cache != null) {
          cache.setStatus(key, status);
      }
    }

    /**
     * Sent when FileDownloader reports that it has begun fetching a key accepted by
     * FileDownloaderReceiver.
     */
    private void broadcastDownloading(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Download an item by key.
     *
     * @param key
     *            The key of the item to start the download.
     * @param autoplay
     *            <code>true</code> to autoplay when the download is complete
     * @return <code>true</code> if the download has been attempted. This doesn't
     *         mean the download has succeeded.
     */
    public boolean download(final String key, final boolean autoplay) {
        // Never overwrites an existing file and passes no PendingIntent.
        return startDownload(key, false, autoplay, null);
    }

    /**
     * Download an item by key.
     *
     * @param key
     *            The key of the item to start the download.
     * @param overwrite
     *            <code>true</code> to overwrite an existing file
     * @param autoplay
     *            <code>true</code> to autoplay when the download is complete
     * @param intent
     *            An intent to execute after the download is complete
     * @return <code>true</code> if the download has been attempted. This doesn't
     *         mean the download has succeeded.
     */
    public boolean startDownload(final String key, final boolean overwrite,
        final boolean autoplay, final PendingIntent intent) {
        // A key already in flight counts as attempted, so a repeated request starts neither a
        // second download nor a second foreground slot.
        if (isPending(key)) {
            return true;
        }

        // After onDestroy the cache is null, so every request from then on returns false.
        if (cache == null || key == null || key.length() == 0) {
            return false;
        }

        // An item marked cached whose file has vanished falls through and is downloaded again.
        if (!overwrite && cache.isCached(key)) {
            final String path = cache.getPath(key);
            final File file = new File(path);

            if (file.exists()) {
                cache.setStatus(key, CacheStatus.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }

        // When storage is unavailable the method returns before any status change or notification,
        // so nothing has to be undone.
        if (!NetworkState.isStorageAvailable()) {
            return false;
        }

        // The notification shows from here: a download that is not started would hold it forever.
        final Notification notification = getNotificationBuilder()
            .setContentText("").build();
        showForeground(notification);

        // QUEUED lets cancelDownload cancel the item before the downloader reports DOWNLOADING.
        cache.setStatus(key, CacheStatus.QUEUED);
        // The result of mkdirs is ignored. It is also false when the directory already exists.
        new File(cache.getDirectory()).mkdirs();
        // A new file name is assigned on every download, so the TO_PATH passed below is the path
        // of the new file.
        cache.setFileName(key, cache.createFileName(key));

        Intent downloader = new Intent(this, FileDownloader.class);

        downloader.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", key);
        downloader.putExtra("com.mivorio.dev455392.app1026522.extra.TO_PATH", cache.getPath(key));
        downloader.putExtra(
            "com.mivorio.dev455392.app1026522.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY", autoplay);
        // The cache file that was current when the download started. FileDownloaderReceiver
        // compares it with currentFile to choose between updating the in-memory map and forwarding
        // to AudioCacheUpdater.
        downloader.putExtra(
            "com.mivorio.dev455392.app1026522.extra.AUDIO_CACHE_FILENAME", currentFile);
        // The start time is sent with the request. cancelDownload sends a TIMESTAMP of its own in
        // the same way.
        downloader.putExtra("com.mivorio.dev455392.app1026522.extra.TIMESTAMP", System.currentTimeMillis());

        if (intent != null) {
            downloader.putExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY_INTENT", intent);
        }

        // With overwrite false the downloader receives the flag as well, although this method has
        // already returned early for an item that is cached with its file present.
        downloader.putExtra("com.mivorio.dev455392.app1026522.extra.OVERWRITE", overwrite);

        final ArrayList<String> mimeTypes = new ArrayList<>();

        mimeTypes.add("text/html"); // Exclude files that look like html
        downloader.putStringArrayListExtra(
            "com.mivorio.dev455392.app1026522.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        // startService is used here, while AudioCacheUpdater and AudioCacheSaver are started with
        // startForegroundService.
        startService(downloader);
        // The key is marked pending after the start request, so a second call for it returns early
        // at the top.
        addPending(key);

        return true;
    }

    /**
     * @param key The key of the item to get the status of
     * @return The current status of the item with the specified key
     */
    @Override
    public CacheStatus getStatus(final String key) {
        // Returns NONE when no map exists.
        return cache != null ? cache.getStatus(key) : CacheStatus.NONE;
    }

    /**
     * @return Directory that contains cached files
     */
    public String getDirectory() {
        // Returns an empty string when no map exists.
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Sets the cached flag directly. delete clears the same flag, and startDownload checks it.
     */
    public void setKeep(final String key, final boolean value) {
        if (cache != null) {
            cache.setCached(key, value);
        }
    }

    /**
     * Variant of the ERROR broadcast that names a file under FILE instead of leaving it empty.
     */
    private void broadcastError(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev455392.app1026522.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev455392.app1026522.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    void loadFile(final String filename) {
        // A name already being loaded is not requested twice. loadingFile is cleared by the loader
        // receiver after LOADED for the current file or after a cancel, not-found or error reply
        // for it.
        if (filename != null && filename.length() > 0 &&
            !filename.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);

            loader.putExtra(EXTRA_FILENAME, filename);

            loadingFile = filename;
            startService(loader);

            // A queued file that is loaded here no longer needs to wait for a save to end.
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Merge the file with the currently open file and delete any remaining
     * entries.
     *
     * @param newFile
     *            The filename to merge with the currently open cache.
     */
    public void mergeAndDelete(final String newFile) {
        // newFile must not be null. Files already marked not found and the current file are
        // skipped. Unlike loadFile this does not set loadingFile, so a merge can run alongside a
        // normal load.
        if (newFile.length() > 0 && !isNotFound(this, newFile) &&
            !newFile.equals(currentFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra(EXTRA_FILENAME, newFile);
            intent.putExtra("com.mivorio.dev455392.app1026522.extra.MERGE_AND_DELETE", true);

            startService(intent);
        }
    }

    /**
     * Select a new cache.
     *
     * @param newFile
     *            The filename of the new cache.
     */
    public void select(final String newFile) {
        // When a file is current, it is saved first and the new map replaces it without merging.
        // When no file was current yet, the placeholder map's items are merged into the new file's
        // map. Selecting the current file again does nothing.
        if (newFile.length() > 0) {
            if (cache != null) {
                if (!newFile.equals(currentFile)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        saveCurrent();
                        selectCache(newFile, false);
                    } else {
                        selectCache(newFile, true);
                    }
                }
            } else {
                // Without any map, as after onDestroy, the new file's map is adopted or a load is
                // started, with no merge.
                selectCache(newFile, false);
            }
        }
    }

    /**
     * @return <code>true</code> if the specified key is pending
     */
    boolean isPending(final String key) {
        // Returns false while the set is null, which is the state whenever no download is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Cancel a download.
     *
     * @param key
     *            The key of the item to cancel
     */
    public void cancelDownload(final String key) {
        // Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast
        // then updates the status and releases the foreground slot, so this method changes nothing
        // locally.
        if (cache != null && key != null && key.length() > 0) {
            CacheStatus status = cache.getStatus(key);

            if (status == CacheStatus.QUEUED ||
                status == CacheStatus.DOWNLOADING) {
                final Intent intent = new Intent(
                    "com.mivorio.dev455392.app1026522.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev455392.app1026522.extra.TIMESTAMP",
                    System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev455392.app1026522.extra.AUDIO_CACHE_FILENAME",
                    currentFile);

                startService(intent);
            }
        }
    }

    /**
     * Returns true when storage is available and the item is marked cached, even though removing
     * the file finishes later in the FileDeleter callback. An empty path leaves the item untouched
     * but still returns true. A file that is already gone is simply unmarked, with no DELETED
     * broadcast.
     */
    public boolean delete(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (NetworkState.isStorageAvailable()) {
                if (cache.isCached(key)) {
                    final String path = cache.getPath(key);

                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            FileDeleter deleter = new FileDeleter(result -> {
                                if (result) {
                                    // The flag is cleared only after the file is actually gone, so
                                    // a failed delete leaves the item cached.
                                    cache.setCached(key, false);
                                    cache.setStatus(key, CacheStatus.READY);

                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key,
                                        getString(R.string.unable_to_delete_file, path));
                                }
                            });
                            deleter.execute(path);
                        } else {
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheStatus.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @param key The key of the item to get information about
     * @return The item with the specified key
     */
    public CacheItem getItem(final String key) {
        // Returns CacheItem.empty() when no map exists, never null.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * @param key The key of the item to check for
     * @return <code>true</code> If the item exists in the cache
     */
    public boolean contains(final String key) {
        return cache != null ? cache.contains(key) : false;
    }

    /**
     * @param key The key of the item to check for
     * @return <code>true</code> If the item is cached
     */
    public boolean isCached(final String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    /**
     * @param key The key of the item to check
     * @return The filename of the file containing the cached item
     */
    public String getPath(final String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    /**
     * @param key The key of the item to check
     * @return The file name of the cached item
     */
    public String getFileName(final String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    /** Local broadcast manager used to send and receive broadcasts. */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager is set first, because every receiver registration and broadcast
        // below and in the receivers uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(
            Service.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. Low importance with no lights,
        // vibration or badge keeps the download notification quiet, and secret visibility hides it
        // on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Create empty cache in case we receive requests before default loaded
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCapacity(), mapCallback);
        }

        // Field initializers run in declaration order, and cache is initialized before
        // itemListener, so the listener is attached here.
        cache.statusListener = itemListener;

        // Each receiver is created and registered at most once per instance, and onDestroy
        // unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app1026522.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1026522.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app1026522.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app1026522.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1026522.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile starts empty, so equals checks against reply names work from the
                // first reply on.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app1026522.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app1026522.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev455392.app1026522.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1026522.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app1026522.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app1026522.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app1026522.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so replies from helpers no longer
        // reach this instance. Clearing savingFile first lets saveIfChanged start a save even if
        // one was running.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The SAVED reply for this last save finds no receiver, so lastSaveTime is not updated for
        // it.
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null; // No callbacks after this point
            cache.deleteListener = null;
        }

        // With cache null, every accessor returns its fallback value and startDownload and delete
        // return false.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
        final int startId) {
        // The intent and its action must be non-null. START and SET_ITEM do nothing beyond
        // starting the service.
        final String action = intent.getAction();

        if (action.equals(ACTION_AUDIO_CACHE_SERVICE)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename falls back to currentFile. If both are empty, startSave receives
            // the empty or null name and ignores it.
            if ((filename == null || filename.length() == 0) &&
                currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // ONLY_IF_CHANGED turns the save into a no-op while hasChanges is false, which is how
            // requestSave skips unchanged files.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
                hasChanges()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving. loadFile ignores an empty name or one that is already
            // loading.
            if ((filename == null || filename.length() == 0) &&
                currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals("com.mivorio.dev455392.app1026522.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev455392.app1026522.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev455392.app1026522.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev455392.app1026522.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.dev455392.app1026522.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /** Listener notified of status changes */
    private StatusListener statusListener;

    private static final String ACTION_AUDIO_CACHE_SERVICE =
            "com.mivorio.dev455392.app1026522.AudioCache.action.START";

    private static final String ACTION_LOAD_CACHE =
            "com.mivorio.dev455392.app1026522.AudioCache.action.LOAD_CACHE";

    private static final String ACTION_SET_ITEM =
            "com.mivorio.dev455392.app1026522.AudioCache.action.SET_ITEM";

    /**
     * Extra naming a cache file in loader and saver requests and replies and in LOADED and SAVED
     * broadcasts. FileDownloader replies use AUDIO_CACHE_FILENAME instead.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev455392.app1026522.extra.FILENAME";

    private static final String EXTRA_ONLY_IF_CHANGED =
            "com.mivorio.dev455392.app1026522.extra.ONLY_IF_CHANGED";

    private static final String ACTION_SAVE_CACHE =
            "com.mivorio.dev455392.app1026522.AudioCache.action.SAVE_CACHE";
}
