/*
 * Reads the app's display name from its ApplicationInfo, either as a resource id or as text.
 */
package com.ixlerel.dev5820.app759719;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's name, as the application info gives it.
 */
public final class AppLabel {

    private AppLabel() {
    }

    /**
     * @return the resource id of the app's label, or 0 when the label is not a resource
     */
    public static int getResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * @param resId the label's resource id from getResId; 0 falls back to the label the
     *              application info holds
     */
    public static String getText(Context context, int resId) {
        ApplicationInfo info = context.getApplicationInfo();
        // With resId 0 the package manager loads the label; otherwise the resource's text is used.
        CharSequence text = resId != 0 ? context.getText(resId) : info.loadLabel(context.getPackageManager());
        return text.toString();
    }
}
