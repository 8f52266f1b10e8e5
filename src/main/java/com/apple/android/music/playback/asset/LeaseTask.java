/*
 * Wraps one lease request as a Callable so it can run on an executor; its result is whether the
 * source reports the lease as held.
 */
package com.apple.android.music.playback.asset;

import com.apple.android.music.playback.environment.PlaybackEnvironment;

import java.util.concurrent.Callable;

/**
 * Asks the source for the playback lease.
 */
final class LeaseTask implements Callable<Boolean> {

    private final AssetSource source;
    private final boolean waitToFinish;

    LeaseTask(PlaybackEnvironment settings, AssetSource source, boolean waitToFinish) {
        this.source = source;
        this.waitToFinish = waitToFinish;
    }

    @Override
    public Boolean call() {
        // waitToFinish is passed through as the fairPlay argument.
        return source.requestLease(waitToFinish);
    }
}
