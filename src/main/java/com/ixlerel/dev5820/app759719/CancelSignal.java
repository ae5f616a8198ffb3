/*
 * Holds a single flag that never resets once set.
 */
package com.ixlerel.dev5820.app759719;

/**
 * The plain CacheTask: a flag set once from any thread and read by the worker.
 */
public class CancelSignal implements CacheTask {
    /**
     * volatile makes a cancel() from the main thread visible to the worker's next isCancelled()
     * without locking.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
