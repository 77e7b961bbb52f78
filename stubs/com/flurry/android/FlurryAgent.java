/*
 * Stand-in for the Flurry analytics agent, as far as the app calls it. Analytics are reported as
 * on; each event with its parameters, each session property and the session end are written to
 * the log. Nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "Analytics";

    private FlurryAgent() {
    }

    /** Whether analytics are on (a session is active). */
    public static boolean isSessionActive() {
        return true;
    }

    /** Logs an event with its parameters. */
    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + " " + params);
    }

    /** Logs a session property. */
    public static void addSessionProperty(String name, String value) {
        Log.i(TAG, "session property " + name + "=" + value);
    }

    /** Logs the end of the session. */
    public static void onEndSession(Context context) {
        Log.i(TAG, "session end");
    }
}
