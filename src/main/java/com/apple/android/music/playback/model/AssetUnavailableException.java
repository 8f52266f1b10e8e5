/*
 * IOException thrown when an item has no asset with a URL; its message carries the item's playback
 * id, or null when no item is given.
 */
package com.apple.android.music.playback.model;

import java.io.IOException;

/**
 * No asset with a URL could be found for the item.
 */
public class AssetUnavailableException extends IOException {

    private final PlayerMediaItem item;

    public AssetUnavailableException(PlayerMediaItem item) {
        super("Asset unavailable: " + (item != null ? item.getPlaybackId() : null));
        this.item = item;
    }

    public PlayerMediaItem getItem() {
        return item;
    }
}
