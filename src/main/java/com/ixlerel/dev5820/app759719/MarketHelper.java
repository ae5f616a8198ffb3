/*
 * Holds store choices that are fixed when the build is made, and builds and opens links for them.
 * MARKET is a compile-time constant, so isAmazonMarket and isAlternativeMarket always give the
 * same answer in one build. getAmazonAppId and getAlternativeMarketLink both start from a Google
 * Play sublink, and openLink opens whatever link the caller built, with a fallback.
 */
package com.ixlerel.dev5820.app759719;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Knows the one store this build targets and the link forms it understands.
 */
public final class MarketHelper {

    public static final int MARKET_GOOGLE_PLAY = 0;
    public static final int MARKET_AMAZON = 1;
    public static final int MARKET_ALTERNATIVE = 2;

    /**
     * The store this build targets.
     */
    public static final int MARKET = MARKET_GOOGLE_PLAY;

    /**
     * Link prefix of the alternative store; it is followed by the Google Play sublink
     * (details?id=...). Empty when the build names no alternative store.
     */
    public static final String ALTERNATIVE_MARKET_URL = "";

    private static final String DETAILS_PREFIX = "details?id=";
    private static final String DEVELOPER_PREFIX = "developer?id=";

    private MarketHelper() {
    }

    public static boolean isAmazonMarket() {
        return MARKET == MARKET_AMAZON;
    }

    public static boolean isAlternativeMarket() {
        return MARKET == MARKET_ALTERNATIVE;
    }

    /**
     * Turns a Google Play sublink into the part of an Amazon Appstore link after "apps/":
     * {@code details?id=PACKAGE} gives {@code android?p=PACKAGE}, {@code developer?id=NAME} gives
     * {@code android?s=NAME&showAll=1}. Any other sublink gives "".
     */
    public static String getAmazonAppId(String sublink) {
        // The prefix match is case-sensitive, and a null sublink throws NullPointerException.
        if (sublink.startsWith(DETAILS_PREFIX)) {
            return "android?p=" + sublink.substring(DETAILS_PREFIX.length());
        }
        if (sublink.startsWith(DEVELOPER_PREFIX)) {
            // For example, "developer?id=Acme" gives "android?s=Acme&showAll=1".
            return "android?s=" + sublink.substring(DEVELOPER_PREFIX.length()) + "&showAll=1";
        }
        return "";
    }

    /**
     * @return the alternative store's link for the sublink, or null when the build names no
     * alternative store
     */
    public static String getAlternativeMarketLink(Context context, String sublink) {
        if (ALTERNATIVE_MARKET_URL.length() == 0) {
            return null;
        }
        return ALTERNATIVE_MARKET_URL + sublink;
    }

    /**
     * Opens the first link with ACTION_VIEW, or the fallback link when no app handles the first.
     */
    public static void openLink(Context context, String link, String fallbackLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

        // Only the first link is checked. If no app handles the fallback either, startActivity
        // throws ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackLink));
        }

        // a context other than an activity can only start an activity in a new task
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }
}
