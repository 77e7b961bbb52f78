package com.obtato.brnbs;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts an animation on a view, if the view is still referenced and not gone.
 *  
 */
final class AnimationStarter implements Runnable {
	
	/**
	 * Weak so a pending run never keeps a discarded view alive.
	 */
	private final WeakReference<View> viewRef;
	private final Animation animation;
	
	public AnimationStarter(final View view, final Animation animation) {
		this.viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}



	@Override
	public final void run() {
		
		final View view = viewRef.get();

		if (view != null && animation != null) {
			// GONE views are skipped; INVISIBLE views still start the animation.
			if (view.getVisibility() != View.GONE) {
				view.startAnimation(animation);
			}
		}
	}
}
