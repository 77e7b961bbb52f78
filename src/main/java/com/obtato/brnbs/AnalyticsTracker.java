package com.obtato.brnbs;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Convenience class for registering Flurry analytics events.
 *
 */
public final class AnalyticsTracker {

	public static void trackPageView(final String activityType) {
		// Nothing is recorded unless an analytics session is active.
		if (FlurryAgent.isSessionActive()) {
			final Map<String, String> params = new HashMap<String, String>();
			
			params.put("package_name", "com.obtato.brnbs");
			
			// A null or empty activityType omits the key; package_name is always sent.
			if (activityType != null && !"".equals(activityType)) {
				params.put("activity_type", activityType);
			}
			FlurryAgent.logEvent("page_view", params);
		}
	}
	
	public static boolean isEnabled() {
		return FlurryAgent.isSessionActive();
	}

	public static void endSession(Context context) {
		// Skipped entirely when no analytics session is active.
		if (FlurryAgent.isSessionActive()) {
			FlurryAgent.onEndSession(context);


		}
	}

	public static void trackBannerAd() {
		
		if (FlurryAgent.isSessionActive()) {
			final Map<String, String> params = new HashMap<String, String>();
			
			params.put("package_name", "com.obtato.brnbs");
			FlurryAgent.logEvent("banner_ad", params);
		}
	}
}
