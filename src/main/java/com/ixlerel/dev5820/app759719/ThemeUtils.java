/*
 * Static helpers that resolve theme attributes to colours and style resources, build a derived
 * theme for styled views such as toolbars, and read screen facts from the resource configuration.
 * Every attribute lookup calls obtainStyledAttributes on a one-element array, reads index 0 and
 * recycles the TypedArray right after.
 */
package com.ixlerel.dev5820.app759719;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and sizes from the current theme and screen.
 */
public final class ThemeUtils {

    /**
     * Smallest screen width, in dp, from which a screen counts as a tablet.
     */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    /**
     * No instances; all members are static.
     */
    private ThemeUtils() {
    }

    /**
     * @param attr a colour attribute, e.g. R.attr.colorPrimary
     * @return the colour the context's theme gives the attribute, or -1 when it gives none
     */
    public static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, -1);
    }

    /**
     * @param attr an attribute naming the toolbar's theme, e.g. R.attr.toolbar_theme
     * @return the style resource the context's theme gives the attribute, or 0 when it gives none
     */
    public static int getToolbarTheme(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * @return the context's theme with the style applied over it, as a view using that style as
     * its theme sees it
     */
    public static Resources.Theme getThemeStyle(Context context, int styleResId) {
        // The style is applied to a new theme copied from the context's theme, not to the
        // context's own theme, so the context's theme stays unchanged. Passing force true lets the
        // style's values replace ones already set.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /**
     * @return the theme's primary text colour, which a toolbar uses for its title
     */
    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    /**
     * @return the colour a toolbar tints its icons with in this theme (colorControlNormal), or
     * defColor when the theme gives none
     */
    public static int getToolbarIconColor(Resources.Theme theme, int defColor) {
        return getColor(theme, R.attr.colorControlNormal, defColor);
    }

    public static boolean isTablet(Context context) {
        // Smallest width does not change with rotation. A 600 dp by 960 dp screen counts as a
        // tablet in both orientations, and a 599 dp one in neither.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    /**
     * @return the screen's width in pixels
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private static int getColor(Resources.Theme theme, int attr, int defColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, defColor);
        a.recycle();
        return color;
    }
}
