/*
 * RecyclerView that drops its adapter when detached from its window, passing true so existing
 * views are removed and recycled; the adapter must be set again if the view is reattached.
 */
package com.obtato.brnbs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// drop the adapter so its views are released once detached
		swapAdapter(null, true);
	}
}
