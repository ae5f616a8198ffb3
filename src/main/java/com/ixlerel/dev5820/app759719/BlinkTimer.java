/*
 * Runs a callback on the main thread every 500 ms until stopped, using one Handler bound to the
 * main Looper. start() posts tick, and each tick runs the callback and posts itself again while
 * running stays true. stop() clears the flag and removes the pending tick.
 */
package com.ixlerel.dev5820.app759719;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second, from one beat after start() until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag is checked because a stop() called from inside runnable.run() cannot remove
            // the tick reposted just after it; that tick then finds running false and ends the
            // chain.
            if (running) {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * A second start while running keeps the beat it has.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first beat comes one full interval after start, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
