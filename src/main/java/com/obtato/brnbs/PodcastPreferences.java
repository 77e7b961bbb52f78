package com.obtato.brnbs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The stored podcast settings.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYBACK_PREFERENCE = "podcast_playback_preference";

    private PodcastPreferences() {
    }

    /**
     * The stored playback preference; STREAM when none or an unknown one is stored.
     */
    public static PlaybackPreference getPlaybackPreference(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYBACK_PREFERENCE, null);
        if (name != null) {
            try {
                return PlaybackPreference.valueOf(name);
            } catch (IllegalArgumentException e) {
                // An unknown name falls back to the default below.
            }
        }
        return PlaybackPreference.STREAM;
    }
}
