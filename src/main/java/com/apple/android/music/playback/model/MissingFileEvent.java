/*
 * Immutable event for an item whose asset file of the given type is absent.
 */
package com.apple.android.music.playback.model;

/**
 * A local asset file that does not exist.
 */
public final class MissingFileEvent {

    public final PlayerMediaItem item;
    public final int assetType;

    public MissingFileEvent(PlayerMediaItem item, int assetType) {
        this.item = item;
        this.assetType = assetType;
    }
}
