package com.obtato.brnbs;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to track app launch occurrences.
 *
 */
final class AppLaunchCallback implements FlurryAgentListener {

	@Override
	public final void onSessionStarted() {
		// Sets package_name as a session property before the app_launch event repeats it.
		FlurryAgent.addSessionProperty("package_name","com.obtato.brnbs");
		final Map<String, String> params = new HashMap<String, String>();
		
		params.put("package_name", "com.obtato.brnbs");
		FlurryAgent.logEvent("app_launch", params);
	}

}
