/*
 * A stop request that a long cache save or load polls between steps.
 */
package com.ixlerel.dev5820.app759719;

/**
 * A cache map save or load that can be told to stop. AudioCacheMap checks isCancelled between
 * entries, and the services cancel it from the main thread.
 */
public interface CacheTask {

    void cancel();

    boolean isCancelled();
}
