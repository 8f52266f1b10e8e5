/*
 * Reads playback settings from one SharedPreferences file on every call, so a value an app commits
 * shows up on the next read. It also relays default-network changes to registered listeners.
 * getInstance creates the single instance under the class lock. The constructor opens the
 * preferences and registers a default-network callback that is never unregistered. Listeners live
 * in a copy-on-write set, so the callback thread can iterate while other threads add or remove.
 * Each getter names one key and returns a fixed fallback when that key is absent.
 */
package com.apple.android.music.playback.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The playback settings an app writes to the SharedPreferences file {@link #PREFERENCES_NAME}, read
 * on each call, and the watcher of the default network. Process-wide: only the first Context
 * passed to getInstance is kept.
 */
public final class NetworkMonitor {

    public static final String PREFERENCES_NAME = "playback_settings";

    /**
     * Set once and never cleared by this class; TestSupport resets it through reflection between
     * tests.
     */
    private static NetworkMonitor instance = null;

    private final SharedPreferences preferences;
    /**
     * Copy-on-write: each notification iterates a snapshot, so a listener added or removed during
     * a notification is first affected by the next one, and a listener added twice is held once.
     */
    private final Set<NetworkMonitorListener> listeners = new CopyOnWriteArraySet<>();

    public static NetworkMonitor getInstance(Context context) {
        synchronized (NetworkMonitor.class) {
            if (instance == null) {
                // Keeping the application context means an Activity passed in is not retained by
                // the process-wide instance.
                instance = new NetworkMonitor(context.getApplicationContext());
            }
            return instance;
        }
    }

    private NetworkMonitor(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No Handler is passed, so these callbacks run on a ConnectivityManager thread rather than
        // on the caller's looper.
        connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                for (NetworkMonitorListener listener : listeners) {
                    listener.notifyConnected();
                }
            }

            @Override
            public void onLost(Network network) {
                for (NetworkMonitorListener listener : listeners) {
                    listener.notifyDisconnected();
                }
            }
        });
    }

    public void addListener(NetworkMonitorListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkMonitorListener listener) {
        listeners.remove(listener);
    }

    /**
     * Bytes the asset cache may hold; 0 (unset) means no cache.
     */
    public long getCacheQuota() {
        return preferences.getLong("cache_quota", 0);
    }

    /**
     * 1 is small storage mode.
     */
    public int getStorageMode() {
        return preferences.getInt("storage_mode", 0);
    }

    public int getMusicVideoRatingLimit() {
        // Unset yields Integer.MAX_VALUE, the largest limit an int can hold.
        return preferences.getInt("music_video_rating_limit", Integer.MAX_VALUE);
    }

    public int getVideoRatingLimit() {
        return preferences.getInt("video_rating_limit", Integer.MAX_VALUE);
    }

    public boolean isExplicitContentAllowed() {
        // Defaults to true: an app that never writes this key, or cellular_allowed below, allows
        // both.
        return preferences.getBoolean("explicit_allowed", true);
    }

    public boolean isCellularAllowed() {
        return preferences.getBoolean("cellular_allowed", true);
    }

    public boolean isStorageFull() {
        return preferences.getBoolean("storage_full", false);
    }

    public boolean isLeaseEnabled() {
        return preferences.getBoolean("lease_enabled", false);
    }

    /**
     * Time in ms at which age verification expires; -1 (unset) never restricts.
     */
    public long getAgeVerificationExpiration() {
        return preferences.getLong("age_verification_expiration", -1);
    }

    public boolean shouldSkipCaptivePortalCheck() {
        return preferences.getBoolean("skip_captive_portal_check", false);
    }

    /**
     * 1 asks for the best asset quality, anything else for the smallest.
     */
    public int getAssetQualityPreference() {
        return preferences.getInt("asset_quality_preference", 0);
    }

    /**
     * The equalizer state; -1 is unset.
     */
    public int getState() {
        return preferences.getInt("equalizer_state", -1);
    }

    public boolean isAvailable() {
        return preferences.getBoolean("equalizer_available", false);
    }

    public int getMode() {
        return preferences.getInt("equalizer_mode", 0);
    }

    /**
     * Called once per network callback for every listener registered at that moment, on the
     * callback's thread.
     */
    public interface NetworkMonitorListener {

        void notifyConnected();

        void notifyDisconnected();
    }
}
