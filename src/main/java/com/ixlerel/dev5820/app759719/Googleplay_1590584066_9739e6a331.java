package com.ixlerel.dev5820.app759719;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the store link named by the sublink string resource, choosing the link form for the market
 * this build targets.
 */
public class Googleplay_1590584066_9739e6a331 {

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        String sublink = appContext.getResources().getString(R.string.Googleplay_1590584066_9739e6a331_sublink);
        if (MarketHelper.isAmazonMarket()) {
            String asin = MarketHelper.getAmazonAppId(sublink);
            // An empty app ID shows a toast and opens nothing.
            if (asin.length() > 0) {
                String amzn = "amzn://apps/" + asin;
                String http = "http://www.amazon.com/gp/mas/dl/" + asin;
                // The first link uses the store app scheme and the second is its web fallback.
                MarketHelper.openLink(context, amzn, http);
                Analytics.logEvent("Market", amzn, null);
                return;
            }
            Toast.makeText(context, R.string.unable_to_open_market_link, 0).show();
        } else if (MarketHelper.isAlternativeMarket()) {
            String sPackage = MarketHelper.getAlternativeMarketLink(context, sublink);
            // A null or empty link silently does nothing.
            if (sPackage != null && !sPackage.equals("")) {
                MarketHelper.openLink(context, sPackage, sPackage);
                Analytics.logEvent("Market", sPackage, null);
            }
        } else {
            String market = "market://" + sublink;
            String http2 = "https://play.google.com/store/apps/";
            String http3 = "http://play.google.com/store/";
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                http3 = "http://play.google.com/store/apps/";
            }
            if (sublink.startsWith("dev?")) {
                http3 = http2;
            }
            String http4 = http3 + sublink;
            MarketHelper.openLink(context, market, http4);
            Analytics.logEvent("Market", market, null);
        }
    }
}
