package com.obtato.brnbs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One way of showing a banner ad. AdHelper tries the policies by descending priority.
 */
public abstract class AdPolicy {

    protected abstract boolean isEnabled();

    protected abstract int getPriority();

    protected abstract boolean isAllowedFor(Activity activity, View containerView);

    /**
     * @return true if an ad was put into parentViewGroup
     */
    public abstract boolean showAd(Activity activity, ViewGroup parentViewGroup, int containerResId);
}
