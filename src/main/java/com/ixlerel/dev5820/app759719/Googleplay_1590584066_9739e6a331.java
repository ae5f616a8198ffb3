/*
 * Opens one store link built from a configured sublink string, in the form chosen by the store
 * MarketHelper reports (Amazon, an alternative store, or Google Play), and logs the opened link to
 * Analytics.
 */
package com.ixlerel.dev5820.app759719;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1590584066_9739e6a331 {

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        String sublink = appContext.getResources().getString(R.string.Googleplay_1590584066_9739e6a331_sublink);
        // Amazon needs an ASIN taken from the sublink; without one, a toast is shown and nothing
        // is opened or logged.
        if (MarketHelper.isAmazonMarket()) {
            String asin = MarketHelper.getAmazonAppId(sublink);
            if (asin.length() > 0) {
                String amzn = "amzn://apps/" + asin;
                String http = "http://www.amazon.com/gp/mas/dl/" + asin;
                MarketHelper.openLink(context, amzn, http);
                Analytics.logEvent("Market", amzn, null);
                return;
            }
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if (MarketHelper.isAlternativeMarket()) {
            String alternativeLink = MarketHelper.getAlternativeMarketLink(context, sublink);
            // A null or empty alternative link opens nothing and shows no message.
            if (alternativeLink != null && !alternativeLink.equals("")) {
                MarketHelper.openLink(context, alternativeLink, alternativeLink);
                Analytics.logEvent("Market", alternativeLink, null);
            }
        } else {
            String market = "market://" + sublink;
            String httpsAppsBase = "https://play.google.com/store/apps/";
            String webBase = "http://play.google.com/store/";
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webBase = "http://play.google.com/store/apps/";
            }
            if (sublink.startsWith("dev?")) {
                webBase = httpsAppsBase;
            }
            MarketHelper.openLink(context, market, webBase + sublink);
            Analytics.logEvent("Market", market, null);
        }
    }
}
