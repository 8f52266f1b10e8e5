/*
 * Immutable event for an item whose asset file of the given type exists but fails to read.
 */
package com.apple.android.music.playback.model;

/**
 * A local asset file that exists but can't be read.
 */
public final class UnreadableFileEvent {

    public final PlayerMediaItem item;
    public final int assetType;

    public UnreadableFileEvent(PlayerMediaItem item, int assetType) {
        this.item = item;
        this.assetType = assetType;
    }
}
