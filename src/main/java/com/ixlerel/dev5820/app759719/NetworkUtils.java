/*
 * Static helpers that read connectivity and cache-directory state through a single stored
 * application context. init must run before any other method, because until then appContext is
 * null and every query would throw NullPointerException.
 */
package com.ixlerel.dev5820.app759719;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Answers from the device's current state. Its callers have no context at hand, so it keeps the
 * application context that AudioCacheService hands it in onCreate.
 */
public final class NetworkUtils {
    /**
     * volatile makes the context set by init on one thread visible to callers on other threads.
     */
    private static volatile Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // The application context lives as long as the process, so keeping it statically holds on
        // to no activity or service.
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when a download may start now: a network is up, and the user's Data Saver does not
     * restrict this app on it (Data Saver applies only to metered networks).
     */
    public static boolean isDownloadAllowed() {
        if (!isAvailable()) {
            return false;
        }
        ConnectivityManager cm = connectivity();
        // getRestrictBackgroundStatus exists only from API 24, so older devices treat any
        // connected network as allowed. An unmetered network is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && cm.isActiveNetworkMetered()) {
            // Both the disabled status and the whitelisted status allow the download; only the
            // enabled status blocks it.
            return cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        }
        return true;
    }

    /**
     * True while the cache directory under the app's files, which holds the downloaded files,
     * is there (clearing the app's data removes it).
     */
    public static boolean isCacheKept() {
        // The directory comes from AudioCacheMap.cacheDirectory. A missing directory, or a plain
        // file at that path, gives false.
        return AudioCacheMap.cacheDirectory(appContext).isDirectory();
    }
}
