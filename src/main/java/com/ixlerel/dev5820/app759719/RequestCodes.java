/*
 * Gives out increasing int codes from one static atomic counter, so calls from any thread get
 * distinct values without locking.
 */
package com.ixlerel.dev5820.app759719;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes (for PendingIntents) from a running counter, so no two requests made
 * while the app runs share a code.
 */
public final class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * @return a code not returned before: 1, 2, 3, ...
     */
    public static int next() {
        // The counter starts at 0, so the first call returns 1; after Integer.MAX_VALUE calls
        // incrementAndGet wraps to negative values.
        return counter.incrementAndGet();
    }
}
