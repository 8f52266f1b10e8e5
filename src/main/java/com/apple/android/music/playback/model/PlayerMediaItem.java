/*
 * The library's read-only view of an app-supplied item: its ids, type codes, title, asset URL and
 * content flags.
 */
package com.apple.android.music.playback.model;

/**
 * A playable item, handed in by the app through its {@link com.apple.android.music.playback.queue.PlaybackQueueItemProvider}.
 */
public interface PlayerMediaItem {

    /**
     * 1 for downloads in high quality, 2 for the item's own asset URL, 3 for streaming.
     */
    int getPlaybackEndpointType();

    /**
     * AssetUnavailableException puts this in its message, and PlaybackReporter stores it in the
     * playback_id column.
     */
    String getPlaybackId();

    String getMediaId();

    /**
     * 1 song, 3 music video, 4 video, 7 a plain URL; other values as the app defines them.
     */
    int getType();

    /**
     * The cache's media type: 1, 2 or 3.
     */
    int getMediaType();

    String getTitle();

    String getAssetUrl();

    int getContentRating();

    boolean isExplicitContent();

    boolean hasValidId();

    boolean isPlayableContent();
}
