/*
 * Gives the playback library what it needs from its host: directories and database names, store
 * and client headers, the token, connectivity and storage checks, and content and quality
 * settings. Other classes read from it as they need to, and can register a
 * PlaybackEnvironmentListener to hear of connection, quota, playability and other changes.
 */
package com.apple.android.music.playback.environment;

import android.content.Context;

import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.File;

/**
 * The environment the library plays in: its directories, store, client identity, network, content
 * rules and the playback settings an app writes.
 */
public interface PlaybackEnvironment {

    String getAccountId();

    boolean hasCacheQuota();

    File getFoothillDir();

    File getAssetsDir();

    long getDefaultQuota();

    long getCacheQuota();

    boolean isSmallStorageMode();

    Context getAppContext();

    /**
     * QueueObserver writes its queue_items and queue_properties files into this directory.
     */
    File getQueueDir();

    File getPlayerCacheDir();

    /**
     * The database file that QueueDatabaseHelper opens at version 1.
     */
    String getQueueDbName();

    /**
     * The database file PlaybackReporter writes its play_event rows into.
     */
    String getEventsDbName();

    /**
     * AssetRequest appends /asset?id= and the store id to this value; without a scheme, new URL
     * fails and the response stays null.
     */
    String getPrimaryStoreName();

    String getSecondaryStoreName();

    String getUserAgent();

    String getClientInfo();

    /**
     * AssetRequest sends it as X-Token only when it is non-null.
     */
    String getToken();

    void setToken(String token);

    /**
     * The content rule: whether the settings allow the item to be played and cached.
     */
    boolean canCacheItem(PlayerMediaItem item);

    boolean isDownloadAllowed();

    String getLocaleTag();

    boolean isUrlReachable(String url);

    boolean isStorageFull();

    boolean hasConnectionType();

    boolean supportsResolution(String quality);

    void addListener(PlaybackEnvironmentListener listener);

    void removeListener(PlaybackEnvironmentListener listener);

    int getConnectionType();

    boolean pingCaptivePortal();

    boolean isLeaseEnabled();

    /**
     * @return the time in ms at which age verification expires, or -1 for none
     */
    long getAgeVerificationExpiration();

    boolean shouldSkipCaptivePortalCheck();

    /**
     * @return 1 for the best asset quality, anything else for the smallest
     */
    int getAssetQualityPreference();

    /**
     * Every method defaults to doing nothing, so a listener overrides only the events it handles.
     */
    interface PlaybackEnvironmentListener {

        default void onConnected() {
        }

        default void onDisconnected() {
        }

        default void onQuotaChanged() {
        }

        default void onPlaybackEnvironmentChanged() {
        }

        default void onPlayabilityChanged() {
        }
    }
}
