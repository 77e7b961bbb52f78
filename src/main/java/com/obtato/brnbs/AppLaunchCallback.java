package com.obtato.brnbs;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to track app launch occurrences.
 *
 */
final class AppLaunchCallback implements com.flurry.android.b {

	@Override
	public final void a() {
		// Passes package_name to a.a before the app_launch event repeats it.
		a.a("package_name","com.obtato.brnbs");
		final Map<String, String> params = new HashMap<String, String>();
		
		params.put("package_name", "com.obtato.brnbs");
		a.a("app_launch", params);
	}

}
