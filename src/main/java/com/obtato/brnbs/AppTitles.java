package com.obtato.brnbs;

import android.content.Context;

/**
 * The app's title, used as the last fallback of the share text.
 */
public final class AppTitles {

    private AppTitles() {
    }

    /**
     * The string resource id of the app label, 0 when the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app name from the resource id, or the app label when the id is not a resource.
     */
    public static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
