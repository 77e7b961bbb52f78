/*
 * Shared base for interstitial ad helpers. Subclasses supply loading and showing, and the base
 * decides when the caller's follow-up action runs, using the timing getState reports: before or
 * after showing, or on cancel or finish. Each of these paths calls AdHelper.onInterstitialDone.
 * Static members also watch AudioService state broadcasts to capture the current item when a pause
 * is awaited.
 */
package com.obtato.brnbs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Caller's follow-up from show. It is cleared after running, so it runs at most once per show
     * call.
     */
    private Runnable pendingAction;
    boolean enabled = true;
    static Context appContext;

    private static AudioServiceReceiver audioReceiver;
    /**
     * Shared across all helpers. awaitingState arms a one-shot capture: the next Paused broadcast
     * stores its current item in pendingItem and disarms it.
     */
    static boolean awaitingState, playing;
    static AudioItem pendingItem;

    /**
     * Keeps at most one receiver process-wide; repeat calls do nothing until unregisterReceiver
     * clears the field.
     */
    static void registerReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            // The IllegalArgumentException thrown for a receiver not registered with this context
            // is only printed; the field is cleared either way.
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String action = intent.getAction();
            if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                // valueOf needs the extra to name a PlaybackState constant exactly; a missing or
                // unknown name throws.
                AudioService.PlaybackState newPlayerState = AudioService.PlaybackState.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE));
                switch (newPlayerState) {
                    case Paused:
                        if (awaitingState) {
                            pendingItem = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
                            awaitingState = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    protected abstract void load();

    protected abstract boolean isLoaded();

    protected abstract boolean showAd(Activity activity);

    protected void onDismissed() {
    }

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        // BEFORE_SHOW runs the action before the ad even tries to show.
        if (getState() == InterstitialState.BEFORE_SHOW) {
            runPendingAction();
            AdHelper.onInterstitialDone();
        }

        boolean showing = showAd(activity);

        // If the ad failed to show, or the action belongs after showing, it runs now. Other states
        // leave it for onCancelled or onFinished.
        if (!showing || (getState() == InterstitialState.AFTER_SHOW)) {
            runPendingAction();
            AdHelper.onInterstitialDone();
        }

        return showing;
    }

    protected final void onCancelled() {
        // ON_CANCEL and ON_CANCEL_OR_FINISH run the action on cancel, and AdHelper is told in
        // every state.
        if (getState() == InterstitialState.ON_CANCEL || (getState() == InterstitialState.ON_CANCEL_OR_FINISH))
            runPendingAction();
        AdHelper.onInterstitialDone();
    }

    protected final void onFinished() {
        // Only ON_CANCEL_OR_FINISH runs the action here, so under ON_CANCEL the action runs only
        // if the ad is cancelled.
        if (getState() == InterstitialState.ON_CANCEL_OR_FINISH)
            runPendingAction();
        AdHelper.onInterstitialDone();
    }
}
