package com.obtato.brnbs;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Convenience class for registering Flurry analytics events.
 *
 */
public final class AnalyticsTracker {

	public static void trackPageView(final String activityType) {
		// Nothing is recorded unless a.a() returns true.
		if (a.a()) {
			final Map<String, String> params = new HashMap<String, String>();
			
			params.put("package_name", "com.obtato.brnbs");
			
			// A null or empty activityType omits the key; package_name is always sent.
			if (activityType != null && !"".equals(activityType)) {
				params.put("activity_type", activityType);
			}
			a.a("page_view", params);
		}
	}
	
	public static boolean isEnabled() {
		return a.a();
	}

	public static void endSession() {
		// Skipped entirely when a.a() returns false.
		if (a.a()) {
			a.b();


		}
	}

	public static void trackBannerAd() {
		
		if (a.a()) {
			final Map<String, String> params = new HashMap<String, String>();
			
			params.put("package_name", "com.obtato.brnbs");
			a.a("banner_ad", params);
		}
	}
}
