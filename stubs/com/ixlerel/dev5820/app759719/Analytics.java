package com.ixlerel.dev5820.app759719;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt: each event is only written to
 * Logcat under the tag "Analytics".
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
