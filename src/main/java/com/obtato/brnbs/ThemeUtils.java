package com.obtato.brnbs;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;

/**
 * Colours and resources read from the current theme.
 */
public final class ThemeUtils {

    /**
     * Icon and text colour on a dark background: 87% white. Never opaque white, because -1 means
     * "no colour" to the callers.
     */
    private static final int LIGHT_ON_DARK = 0xDFFFFFFF;
    private static final int DARK_ON_LIGHT = 0xDE000000;

    private ThemeUtils() {
    }

    /**
     * The colour a theme colour attribute resolves to, or 0 when it is unset.
     */
    public static int getAttrColor(Context context, int attrResId) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrResId});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id a theme attribute points to (for example a style), or 0 when it is unset.
     */
    public static int getAttrResourceId(Context context, int attrResId) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrResId});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The background colour a style sets; the theme's primary colour when the style sets none.
     */
    public static int getThemeBackgroundColor(Context context, int styleResId) {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[] {android.R.attr.colorBackground});
        int color = a.getColor(0, getAttrColor(context, R.attr.colorPrimary));
        a.recycle();
        return color;
    }

    /**
     * A colour readable on the background: light on a dark background, dark on a light one.
     */
    public static int getContrastColor(int background) {
        return ColorUtils.calculateLuminance(background) < 0.5 ? LIGHT_ON_DARK : DARK_ON_LIGHT;
    }

    /**
     * The inactive shade of the active colour: half way from it toward the background.
     */
    public static int getInactiveColor(int background, int active) {
        return ColorUtils.blendARGB(active, background, 0.5f);
    }
}
