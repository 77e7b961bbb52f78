package com.obtato.brnbs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Puts a banner ad into a screen's ad container, trying the app's ad policies by descending
 * priority. With no policy showing an ad the container is hidden.
 */
public final class AdHelper {

    /**
     * The last screen and container given to loadAds, so refresh can ask again. Weak, so they are
     * not kept alive after the screen is gone.
     */
    private static WeakReference<Activity> lastActivity;
    private static WeakReference<ViewGroup> lastContainer;

    private AdHelper() {
    }

    /**
     * @param container the screen's ad container; null when the layout has none
     */
    public static void loadAds(Activity activity, ViewGroup container) {
        if (container == null) {
            return;
        }
        lastActivity = new WeakReference<Activity>(activity);
        lastContainer = new WeakReference<ViewGroup>(container);

        List<AdPolicy> policies = new ArrayList<AdPolicy>();
        policies.add(new NullAdPolicyOne());
        policies.add(new NullAdPolicyTwo());
        policies.add(new NullAdPolicyThree());
        policies.add(new NullAdPolicyFour());
        Collections.sort(policies, new Comparator<AdPolicy>() {
            @Override
            public int compare(AdPolicy left, AdPolicy right) {
                return Integer.compare(right.getPriority(), left.getPriority());
            }
        });

        for (AdPolicy policy : policies) {
            if (policy.isEnabled() && policy.isAllowedFor(activity, container)
                    && policy.showAd(activity, container, container.getId())) {
                AnalyticsTracker.trackBannerAd();
                return;
            }
        }
        container.setVisibility(View.GONE);
    }

    /**
     * Asks again for the banner of the last container given to loadAds.
     */
    public static void refresh() {
        Activity activity = lastActivity == null ? null : lastActivity.get();
        ViewGroup container = lastContainer == null ? null : lastContainer.get();
        if (activity != null && container != null) {
            loadAds(activity, container);
        }
    }

    /**
     * End of an interstitial cycle. No state is kept between interstitials, so there is nothing to
     * clear.
     */
    public static void onInterstitialDone() {
    }
}
