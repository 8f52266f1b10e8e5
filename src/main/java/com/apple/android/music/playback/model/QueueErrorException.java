/*
 * Checked exception that carries the refused provider and the count of following items, so a
 * handler can read both directly. A count of 5 gives the message "Queue refused the provider, 5
 * items follow the current one".
 */
package com.apple.android.music.playback.model;

import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;

/**
 * The queue refused the provider's items: replacing them would drop the given number of items
 * that follow the current one.
 */
public class QueueErrorException extends Exception {

    private final PlaybackQueueItemProvider provider;
    private final int itemCount;

    public QueueErrorException(PlaybackQueueItemProvider provider, int itemCount) {
        super("Queue refused the provider, " + itemCount + " items follow the current one");
        this.provider = provider;
        this.itemCount = itemCount;
    }

    public PlaybackQueueItemProvider getProvider() {
        return provider;
    }

    public int getItemCount() {
        return itemCount;
    }
}
