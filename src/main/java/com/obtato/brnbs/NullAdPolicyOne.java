/*
 * Implements AdPolicy so every query answers no: disabled, priority zero, and not allowed for any
 * activity or container view.
 */
package com.obtato.brnbs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Policy where no ad is defined.
 */
public final class NullAdPolicyOne extends AdPolicy {

	
	@Override
	protected final boolean isEnabled() {
		return false;
	}
	
	@Override
	protected final int getPriority() {
		return 0;
	}
	
	@Override
	protected final boolean isAllowedFor(Activity activity, View containerView) {
		return false;
	}

	/**
	 * Returns false without touching the activity, parent group or container id.
	 */
	@Override
	public final boolean showAd(Activity activity, ViewGroup parentViewGroup,
			int containerResId) {
		return false;
	}
	
}
