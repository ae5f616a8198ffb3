package com.ixlerel.dev5820.app759719;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: no ad is ever shown. load leaves the ad
 * layout empty and hidden, and refresh does nothing.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Shows no ad: the layout is emptied and hidden so it takes no room on the screen.
     */
    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to refresh without an ad network.
     */
    public static void refresh() {
    }
}
