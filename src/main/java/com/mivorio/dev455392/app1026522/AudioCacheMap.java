/*
 * Keeps CacheItems in an insertion-ordered LinkedHashMap whose removeEldestEntry evicts the oldest
 * entry past the capacity, deletes that entry's download file and reports it to the
 * DeleteListener. Setters create an entry for an unknown key through item(); getters answer with
 * CacheItem.empty() and add nothing. Status changes reach the StatusListener outside the lock.
 * write and read move the whole entry list through Java serialization in the app's private files,
 * and merge copies another map's entries in.
 */
package com.mivorio.dev455392.app1026522;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev455392.app1026522.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: CacheItems by key (the remote URL), at most capacity of them; the oldest entry
 * goes, with its file, when one more is added. Shared between threads, so every access locks it.
 */
public class AudioCacheMap {
    /**
     * Told of each eviction that found a file: the key, the file's path and whether delete
     * succeeded.
     */
    interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * Capacity 0: any entry put in is evicted right after the put, so this map never keeps an
     * entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Not final, so it can be set after construction; maps built by read start with none.
     */
    DeleteListener deleteListener;
    /**
     * setStatus calls it only when a status really changes.
     */
    StatusListener statusListener;
    /**
     * Guarded by this object's lock; item() and the eviction callback run only while a caller
     * holds it.
     */
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The default LinkedHashMap is insertion-ordered. Putting an existing key keeps its place,
        // so the eldest is the first key added, not the least used one.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Example: capacity 3 holding a, b and c; adding d makes the size 4, so a is
                // removed and its file deleted.
                if (size() <= capacity) {
                    return false;
                }
                // The file is looked up in the current download directory, not a stored full path.
                final File file = new File(getDirectory(), eldest.getValue().fileName);
                // An entry with no file is dropped without telling the listener.
                if (file.isFile()) {
                    final boolean result = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), result);
                    }
                }
                // true removes the eldest entry whether or not its file could be deleted.
                return true;
            }
        };
    }

    /** The directory downloads go to: the app's podcasts folder on external storage, or "" without one. */
    static String getDirectory() {
        final Context context = MivorioApplication.getAppContext();
        // With no application context yet, or with no external storage (getExternalFilesDir
        // returns null), the directory is empty.
        final File dir = context != null ? context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS) : null;
        return dir != null ? dir.getPath() : "";
    }

    /**
     * The caller must hold the lock. Creating an entry here can evict the oldest one when the map
     * is full.
     */
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.url = key;
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // A missing key yields the empty item, so reads never add entries.
        return item != null ? item : CacheItem.empty();
    }

    void setStatus(final String key, final CacheStatus status) {
        synchronized (this) {
            final CacheItem item = item(key);
            // An unchanged status returns early, so the listener is not called.
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // The listener runs without the map's lock held, so it can call back into the map.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized CacheStatus getStatus(final String key) {
        return getItem(key).status;
    }

    synchronized void setCached(final String key, final boolean cached) {
        item(key).keep = cached;
    }

    synchronized boolean isCached(final String key) {
        return getItem(key).keep;
    }

    synchronized int getProgress(final String key) {
        return getItem(key).progress;
    }

    synchronized void setProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    /**
     * These are two separate locked steps, so another thread can see the new progress before the
     * new status.
     */
    void setProgressAndStatus(final String key, final int progress, final CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** The local file of an entry, "" when it has none. */
    synchronized String getPath(final String key) {
        final String fileName = getItem(key).fileName;
        // The path is rebuilt from getDirectory on each call; an entry without a file name gives
        // an empty path.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /** A file name for the key's download: a hash of the whole URL before the name it ends in. */
    String createFileName(final String key) {
        // Not locked, since it reads only the key. hashCode may be negative, but toHexString
        // prints it unsigned, so the prefix has no minus sign. Example: a URL ending in /ep1.mp3
        // gives the hex hash, an underscore and ep1.mp3, so two URLs with the same last segment
        // still get different names unless their hashes collide.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    synchronized void setFileName(final String key, final String fileName) {
        item(key).fileName = fileName;
    }

    synchronized String getFileName(final String key) {
        return getItem(key).fileName;
    }

    /** Takes in the entries of other; where both hold a key, other's entry wins. */
    void merge(final AudioCacheMap other) {
        final List<CacheItem> copy;
        synchronized (other) {
            // The snapshot is taken under other's lock and applied under this one. The two locks
            // are never held together, so two maps merging into each other cannot deadlock.
            // Afterwards both maps share the same CacheItem objects.
            copy = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : copy) {
                // Each put can evict this map's oldest entry and delete its file once the total
                // passes the capacity.
                items.put(item.url, item);
            }
        }
    }

    /** Writes the entries to a file in the app's private files. */
    void write(final Context context, final String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name. The entries are serialised while
        // the lock is held, so no setter changes them mid-write.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            synchronized (this) {
                out.writeObject(new ArrayList<>(items.values()));
            }
        }
    }

    /** Reads a map written by write. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(final Context context, final String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            // Uses the current capacity and no delete listener. If the file holds more entries
            // than that capacity, the oldest are evicted here and their files deleted without any
            // report.
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
            // The keys are rebuilt from each item's url, which is the key write used.
            for (CacheItem item : (List<CacheItem>) in.readObject()) {
                map.items.put(item.url, item);
            }
            return map;
        } catch (ClassNotFoundException | ClassCastException e) {
            // Class errors are rethrown as IOException, so callers handle a single failure type.
            throw new IOException(e);
        }
    }
}
