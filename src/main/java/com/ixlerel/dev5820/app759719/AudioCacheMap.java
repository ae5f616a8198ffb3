/*
 * Keeps download records for remote audio: for each source URL a CacheItem with file name, path,
 * status, pin flag and count, held in an access-ordered LinkedHashMap. Every setter goes through
 * obtain, which creates a missing entry, and then trim, which evicts least recently used unpinned
 * entries and deletes their files. save and load write and read the whole map through an
 * AtomicFile in a fixed binary layout, checking a CacheTask so the loader and saver services can
 * cancel them. mergeFrom folds a loaded map into a live one, and the static directory set by init
 * gives paths to maps built without a context.
 */
package com.ixlerel.dev5820.app759719;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One CacheItem per source URL, in least recently used order. Past its capacity the map drops its
 * least recently used unpinned entries, deleting their files and telling the DeleteListener. Every
 * status change goes to the StatusListener. The methods are synchronized because the services'
 * workers and the activity's CacheSyncTask use a map beside the main thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        /**
         * fileName is the dropped entry's key, filePath its file, result whether the file was
         * deleted.
         */
        void onDeleted(String fileName, String filePath, boolean result);
    }

    /**
     * Stands for "no map yet"; AudioCacheService replaces it with a real one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The downloaded files live in this folder under the app's files.
     */
    static final String CACHE_DIRECTORY = "audio_cache";

    /**
     * Shared by all maps and set by init; until then getCacheDirectory returns an empty string.
     */
    private static volatile File directory;

    /**
     * Volatile because listeners are attached on one thread while setters run on others;
     * setItemStatus calls the listener while holding the map's lock.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * The entry count trim keeps to, for unpinned entries only: pinned entries stay even past it.
     * With EMPTY's 0, an unpinned entry is dropped as soon as a setter creates it.
     */
    private final int capacity;
    /**
     * The third argument true orders by access: get and put move a key to the end, so iteration
     * starts at the least recently used entry. The getters below use get and so refresh recency;
     * containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.defaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache directory under the given context's files.
     */
    static File cacheDirectory(Context context) {
        return new File(context.getFilesDir(), CACHE_DIRECTORY);
    }

    /**
     * Called by AudioCacheService.onCreate, so maps built without a context know their directory.
     */
    static void init(Context context) {
        directory = cacheDirectory(context.getApplicationContext());
    }

    public final String getCacheDirectory() {
        File dir = directory;
        return dir != null ? dir.getAbsolutePath() : "";
    }

    /**
     * A path in the cache directory for the URL: a hash of the whole URL, then the file name the
     * URL suggests, so two URLs ending in the same name get different files.
     */
    public final String generateFilePath(String key) {
        // Example: a URL whose hashCode is 255 and whose last segment is song.mp3 gives
        // 000000ff_song.mp3; a negative hash prints as eight hex digits of its two's complement.
        String name = String.format(Locale.US, "%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /**
     * The put marks a new entry most recently used, so the trim that follows a setter drops it
     * last.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public final synchronized void setItemStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        CacheItem.CacheStatus old = item.status;
        item.status = status;
        trim();
        // The listener fires only on a real change and after trim has run, so it can be told about
        // an entry trim has just removed.
        if (old != status && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Sets the status together with the count it was reached at.
     */
    public final synchronized void setItemStatusAt(String key, int position, CacheItem.CacheStatus status) {
        // Both updates happen in one lock hold, since setItemStatus re-enters the same monitor.
        obtain(key).count = position;
        setItemStatus(key, status);
    }

    public final synchronized void setItemCount(String key, int count) {
        obtain(key).count = count;
        trim();
    }

    public final synchronized void setItemPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
        trim();
    }

    /**
     * Sets the item's file: its path and, from it, its file name.
     */
    public final synchronized void setItemPath(String key, String path) {
        CacheItem item = obtain(key);
        item.path = path;
        // Example: a path ending in audio_cache/000000ff_song.mp3 gives the file name
        // 000000ff_song.mp3.
        item.filename = new File(path).getName();
        trim();
    }

    public final synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filename : "";
    }

    public final synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public final synchronized CacheItem.CacheStatus getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * True when the URL has an entry with a file assigned.
     */
    public final synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        // An entry can exist before it has a path, so isItemAvailable can be true while this is
        // false.
        return item != null && item.path != null && item.path.length() > 0;
    }

    /**
     * True when the URL has an entry.
     */
    public final synchronized boolean isItemAvailable(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the URL's entry, or CacheItem.empty() when it has none.
     */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns a copy, so changing the result does not change the map's entry.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Takes in the other map's entries; where both hold a URL, the other map's entry wins.
     */
    public final void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock before this one is taken, so the
        // two locks are never held together, and the merged entries are copies rather than shared
        // objects.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Each put also moves the key to the most recent end, in the other map's order.
                items.put(entry.getKey(), entry.getValue());
            }
            trim();
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Iterating the entry set does not count as an access, so a snapshot leaves the order
            // unchanged.
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Drops the least recently used unpinned entries while the map is past its capacity.
     */
    private void trim() {
        // Walks from the least recently used end and checks the size before each step. If the
        // entries left are all pinned, the iterator runs out and the map stays over capacity.
        // Example: capacity 2 with A pinned, then B, C and D, leaves A and D.
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            CacheItem item = entry.getValue();
            if (!item.pinned) {
                it.remove();
                // Only entries with a path whose file still exists reach the DeleteListener; the
                // others are dropped silently.
                if (item.path != null && item.path.length() > 0) {
                    File file = new File(item.path);
                    if (file.exists()) {
                        boolean result = file.delete();
                        if (deleteListener != null) {
                            deleteListener.onDeleted(entry.getKey(), item.path, result);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the map, oldest entry first, to the named file in the app's own files. The file is
     * replaced only by a complete write: a cancelled save returns normally and leaves the old file.
     */
    public final void save(Context context, String filename, CacheTask task) throws IOException {
        // The snapshot lets the file be written without holding the lock; changes made by setters
        // meanwhile are not in this save.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream fos = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
            // Layout: an int entry count, then for each entry the key, file name, path and status
            // name as modified UTF-8, the pin flag, and the int count; load reads in the same
            // order.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (task.isCancelled()) {
                    file.failWrite(fos);
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.count);
            }
            out.flush();
            // finishWrite replaces the old file only at this point; failWrite in the catch keeps
            // the previous file before the error is passed on.
            file.finishWrite(fos);
        } catch (IOException e) {
            file.failWrite(fos);
            throw e;
        }
    }

    /**
     * Reads the named file of the app's own files into this map, stopping at the next entry once
     * the task is cancelled. Throws FileNotFoundException when the file is absent.
     */
    public final void load(Context context, String filename, CacheTask task) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // openRead restores a backup left by an unfinished write and throws FileNotFoundException
        // when the file is absent.
        DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()));
        try {
            int size = in.readInt();
            // On cancel, the entries read so far stay in this map; AudioCacheLoader then does not
            // register the map.
            for (int i = 0; i < size && !task.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filename = in.readUTF();
                item.path = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.count = in.readInt();
                // The stream is read outside the lock and only each insert takes it, so other
                // users of the map do not wait on file reads.
                synchronized (this) {
                    items.put(key, item);
                }
            }
            synchronized (this) {
                // Trimming once at the end, with the saved order oldest first, keeps the most
                // recently used entries when the file holds more than the capacity.
                trim();
            }
        } finally {
            in.close();
        }
    }
}
