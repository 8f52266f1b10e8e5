package com.apple.android.music.playback.environment;

import android.os.Handler;

/**
 * Creates the playback engine; its work and callbacks run on the given handler's looper.
 */
public final class PlaybackEngineFactory {

    private PlaybackEngineFactory() {
    }

    public static PlaybackEngine create(PlaybackEnvironment environment, Handler handler) {
        return new PlaybackEngineImpl(environment, handler);
    }
}
