/*
 * Declares the callback through which the audio cache reports each entry's status changes, keyed
 * by source URL.
 */
package com.ixlerel.dev5820.app759719;

/**
 * What the audio cache offers its clients. AudioCacheService implements it; its callers reach it
 * through the service itself, so the only member they use is the status callback.
 */
public interface AudioCacheApi {

    /**
     * Told each time an entry's status changes. fileName is the entry's key, its source URL.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheStatus newStatus);
    }
}
