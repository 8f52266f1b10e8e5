/*
 * Immutable pair of a media item and its queue id. It doesn't override equals, so two instances
 * with the same item and id still compare unequal.
 */
package com.apple.android.music.playback.queue;

import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;

/**
 * A media item at its place in the queue.
 */
final class QueueItem implements PlayerQueueItem {

    private final PlayerMediaItem item;
    private final long queueId;

    QueueItem(PlayerMediaItem item, long queueId) {
        this.item = item;
        this.queueId = queueId;
    }

    @Override
    public PlayerMediaItem getItem() {
        return item;
    }

    @Override
    public long getPlaybackQueueId() {
        return queueId;
    }
}
