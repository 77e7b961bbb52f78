package com.obtato.brnbs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. Which store the build targets is set here: Google Play unless amazonStore is set
 * or a custom store URL is given.
 */
public final class MarketLinks {

    static boolean amazonStore = false;

    /**
     * Base URL of a custom store, followed by the partial link; null when there is none.
     */
    static String customStoreUrl = null;

    private static final String DETAILS_ID = "details?id=";

    private MarketLinks() {
    }

    public static boolean isAmazonStore() {
        return amazonStore;
    }

    public static boolean isCustomStore() {
        return customStoreUrl != null;
    }

    /**
     * The Amazon link tail for a "details?id=PKG" partial link: "android?p=PKG". Any other link
     * gives "".
     */
    public static String extractAppId(String partialLink) {
        if (partialLink == null || !partialLink.startsWith(DETAILS_ID)) {
            return "";
        }
        String packageName = partialLink.substring(DETAILS_ID.length());
        int end = packageName.indexOf('&');
        if (end >= 0) {
            packageName = packageName.substring(0, end);
        }
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /**
     * The custom store's URL for the partial link, null when no custom store is set.
     */
    public static String getStoreUrl(Context context, String partialLink) {
        if (customStoreUrl == null) {
            return null;
        }
        return customStoreUrl + partialLink;
    }

    /**
     * Opens uri; when no app takes it, fallbackUri; when neither opens, a toast says so.
     */
    public static void openMarketLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(context, fallbackUri));
            } catch (ActivityNotFoundException fallbackException) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Outside an activity the store opens in a task of its own.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
