/*
 * Provides a BasePlaybackEnvironment over a caller-chosen cache root, with fixed database names,
 * user agent and client info. The primary store comes from PlaybackConfig, there is no secondary
 * store, and the token is always null. AssetCacheTest builds it over a temporary folder.
 */
package com.apple.android.music.playback.environment;

import android.content.Context;

import com.apple.android.music.playback.settings.PlaybackConfig;

import java.io.File;

/**
 * An environment with an assets directory and a cache quota, which the Android one lacks.
 */
public final class TestEnvironment extends BasePlaybackEnvironment {

    private final File root;

    public TestEnvironment(Context context, File root) {
        super(context);
        this.root = root;
    }

    @Override
    File getCacheRoot() {
        return root;
    }

    @Override
    public String getQueueDbName() {
        return "test_queue.db";
    }

    @Override
    public String getEventsDbName() {
        return "test_events.db";
    }

    @Override
    public String getPrimaryStoreName() {
        // Read from PlaybackConfig on each call, so later settings writes are seen.
        return PlaybackConfig.getInstance(appContext).getPrimaryStoreName();
    }

    @Override
    public String getSecondaryStoreName() {
        return null;
    }

    @Override
    public String getUserAgent() {
        return "test";
    }

    @Override
    public String getClientInfo() {
        return "test";
    }

    @Override
    public String getToken() {
        return null;
    }

    /**
     * The token is dropped; getToken always returns null.
     */
    @Override
    public void setToken(String token) {
    }
}
