package com.obtato.brnbs;

/**
 * When an interstitial's pending action runs (InterstitialHelperBase.getState).
 */
public final class InterstitialState {
    /** Before the ad; the ad is still shown. */
    public static final int BEFORE_SHOW = 0;
    /** Right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** When the user cancels the ad. */
    public static final int ON_CANCEL = 2;
    /** When the user cancels the ad or it finishes. */
    public static final int ON_CANCEL_OR_FINISH = 3;

    private InterstitialState() {
    }
}
