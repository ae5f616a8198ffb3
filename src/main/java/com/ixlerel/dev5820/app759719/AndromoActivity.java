/*
 * Base activity whose onCreate runs a fixed sequence: the subclass's setContentView hook, then the
 * toolbar swap and the Up arrow, then an ad load posted on a handler to run after a delay.
 * onPostCreate passes the theme's colours to onToolbarSwatchReady, onStart logs the screen, and
 * onDestroy cancels an ad load that has not run yet. Subclasses supply the layout, the parent
 * class names and the analytics labels, and override the boolean hooks to change the defaults.
 * ParentChecker looks up getParentClassNamesArray in the app's package and remembers each answer
 * by key.
 */
package com.ixlerel.dev5820.app759719;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, puts the
 * layout's toolbar (id toolbar) in the action bar's place, hands the toolbar's colours to
 * onToolbarSwatchReady, loads ads late through onDelayedAdLoad and logs the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * How long after onCreate onDelayedAdLoad runs, so the ad does not hold up the screen.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Created with the activity, so it posts to the looper of the thread that built it, the main
     * thread, and the posted runnable runs there.
     */
    private final Handler adHandler = new Handler();

    /**
     * Kept as one instance so that onDestroy can remove exactly the callback onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        // setSupportActionBar must come before getSupportActionBar below, so the Up setting lands
        // on the toolbar; when the toolbar is disabled or the layout has no view with that id, the
        // theme's own action bar, if any, gets it instead.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }

        // Posted after the content view is set, so onDelayedAdLoad finds the layout; onDestroy
        // removes it if the activity ends within the delay.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * The subclass's onCreate has run by now, so the views it sets up are there to take the
     * colours. The bar's colour is the theme's colorPrimary; the title colour is the toolbar
     * theme's text colour, or -1 when no toolbar theme is set.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int toolbarColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        int titleColor = toolbarTheme != 0
                ? ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme)) : -1;

        onToolbarSwatchReady(toolbarColor, titleColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so coming back to this screen from another one logs it again.
        Analytics.logEvent("Screen", getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // The pending ad load is removed before teardown, so onDelayedAdLoad does not run on a
        // destroyed activity.
        adHandler.removeCallbacks(delayedAdLoad);

        super.onDestroy();
    }

    /**
     * Sets the screen's layout; called first thing in onCreate.
     */
    protected abstract void setContentView();

    /**
     * Sets the title shown in the toolbar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends the options menu the subclass built.
     *
     * @param showMenu true to show the menu
     * @return true when the menu is to be shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The framework's answer and showMenu must both be true; for example, showMenu false hides
        // the menu whatever it holds.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /**
     * @return true when the subclass colours the window itself
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return true for a screen that shows one item of another screen
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return true when a parent screen exists to go Up to; the toolbar shows Up only then
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * @return the class names of the screens that can be this one's parent
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the toolbar's colours are known.
     *
     * @param rgb        the toolbar's colour, -1 when unknown
     * @param titleColor the toolbar title's colour, -1 when unknown
     */
    protected void onToolbarSwatchReady(int rgb, int titleColor) {
    }

    /**
     * @return true to use the layout's toolbar as the action bar
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called a moment after onCreate, the time to load ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finds out whether one of an activity's parent screens (getParentClassNamesArray) is an
     * activity of this app. Each answer is kept under its key, as the screens do not change while
     * the app runs.
     */
    public static class ParentChecker {

        private final Map<String, Boolean> reachable = new HashMap<>();

        /**
         * A null from the map means the key was never checked; the answer, true or false, is
         * stored so later calls with that key skip the package lookup, even when they pass another
         * activity.
         */
        public boolean isReachable(AndromoActivity activity, String key) {
            Boolean answer = reachable.get(key);

            if (answer == null) {
                answer = findParent(activity, activity.getParentClassNamesArray());
                reachable.put(key, answer);
            }

            return answer;
        }

        /**
         * Returns true at the first class name the package manager knows as an activity of this
         * app's package; an empty array gives false.
         */
        private static boolean findParent(Activity activity, String[] classNames) {
            PackageManager packageManager = activity.getPackageManager();

            for (String className : classNames) {
                try {
                    // Throws NameNotFoundException when no such activity is declared; flags 0 asks
                    // for no extra metadata.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app; try the next one
                }
            }

            return false;
        }
    }
}
