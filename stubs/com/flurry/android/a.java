/*
 * Stand-in for the Flurry analytics agent under the short name the app code calls
 * (com.flurry.android.a). Analytics are reported as on; each event with its parameters,
 * each session property and the session end are written to the log. Nothing is sent anywhere.
 */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class a {

    private static final String TAG = "Analytics";

    private a() {
    }

    /** Whether analytics are on (a session is active). */
    public static boolean a() {
        return true;
    }

    /** Logs an event with its parameters. */
    public static void a(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + " " + params);
    }

    /** Logs a session property. */
    public static void a(String name, String value) {
        Log.i(TAG, "session property " + name + "=" + value);
    }

    /** Logs the end of the session. */
    public static void b() {
        Log.i(TAG, "session end");
    }
}
