/*
 * Holds the cache state of one source, and copy() makes an independent entry with the same five
 * fields so that changing one entry leaves the other as it was. Both filename and path begin as
 * empty strings rather than null.
 */
package com.ixlerel.dev5820.app759719;

/**
 * One entry of an AudioCacheMap, kept under its source URL: the name and path of its file in the
 * cache directory (empty until a download assigns one), its status, whether it is pinned (its
 * downloaded file is kept and the entry is never dropped for space) and its count.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public String filename = "";
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    public boolean pinned;
    public int count;

    /**
     * A new entry: no file, status NONE, not pinned, count 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The copy is a field-by-field copy; the two String fields are immutable, so sharing them
     * between the entries is harmless.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.path = path;
        item.status = status;
        item.pinned = pinned;
        item.count = count;
        return item;
    }
}
