/*
 * Exposes the primary and secondary store names from the same preferences file NetworkMonitor
 * uses, as a process-wide instance bound to the application context. Every getter reads afresh, so
 * a committed change applies to the next call.
 */
package com.apple.android.music.playback.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The store names an app writes to the settings file: primary_store is the base URL asset
 * requests go to. Process-wide: only the first Context passed to getInstance is kept.
 */
public final class PlaybackConfig {

    private static PlaybackConfig instance = null;

    private final SharedPreferences preferences;

    public static PlaybackConfig getInstance(Context context) {
        synchronized (PlaybackConfig.class) {
            if (instance == null) {
                instance = new PlaybackConfig(context.getApplicationContext());
            }
            return instance;
        }
    }

    private PlaybackConfig(Context context) {
        preferences = context.getSharedPreferences(NetworkMonitor.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getPrimaryStoreName() {
        // null when the key was never written; no fallback URL is supplied.
        return preferences.getString("primary_store", null);
    }

    public String getSecondaryStoreName() {
        return preferences.getString("secondary_store", null);
    }
}
