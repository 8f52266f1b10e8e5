/*
 * Read-only pairing of a media item with its long queue id.
 */
package com.apple.android.music.playback.model;

/**
 * An item of the playback queue: the media item and the queue id it holds there.
 */
public interface PlayerQueueItem {

    PlayerMediaItem getItem();

    long getPlaybackQueueId();
}
