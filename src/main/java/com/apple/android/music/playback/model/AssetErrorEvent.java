/*
 * Immutable event pairing the item whose asset failed with a message describing the failure.
 */
package com.apple.android.music.playback.model;

/**
 * A local asset that could not be read.
 */
public final class AssetErrorEvent {

    public final PlayerMediaItem item;
    public final String message;

    public AssetErrorEvent(PlayerMediaItem item, String message) {
        this.item = item;
        this.message = message;
    }
}
