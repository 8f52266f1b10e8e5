/*
 * Immutable value that is handed, with an index, to PlaybackQueue.reportPlaybackAt and to a
 * provider's reportPlayback; playedMs is the played time in milliseconds.
 */
package com.apple.android.music.playback.reporting;

import com.apple.android.music.playback.model.PlayerQueueItem;

/**
 * What the engine reports of an item's playback: the item, how long it played and whether it
 * played to its end.
 */
public final class PlaybackReport {

    private final PlayerQueueItem item;
    private final long playedMs;
    private final boolean ended;

    public PlaybackReport(PlayerQueueItem item, long playedMs, boolean ended) {
        this.item = item;
        this.playedMs = playedMs;
        this.ended = ended;
    }

    public PlayerQueueItem getItem() {
        return item;
    }

    public long getPlayedMs() {
        return playedMs;
    }

    public boolean isEnded() {
        return ended;
    }
}
