/*
 * Static entry point that hands back the Android-backed PlaybackEnvironment, so callers depend
 * only on the interface.
 */
package com.apple.android.music.playback.environment;

import android.content.Context;

/**
 * Creates the environment the library runs in on a device.
 */
public final class EnvironmentFactory {

    private EnvironmentFactory() {
    }

    public static PlaybackEnvironment create(Context context) {
        return new AndroidPlaybackEnvironment(context);
    }
}
