/*
 * Test double for a playable media item. Every field is public, so a test can set the endpoint
 * type, asset URL, rating, explicit flag or playability before handing the item in. Both ids come
 * from the constructor argument, and the title is derived from it.
 */
package com.apple.android.music.playback;

import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.Serializable;

/**
 * A media item as an app would hand it in.
 */
public final class TestItem implements PlayerMediaItem, Serializable {

    public String id;
    /**
     * Defaults used by tests that leave them alone; tests change endpointType and type to reach
     * other resolution paths.
     */
    public int type = 1;
    public int mediaType = 1;
    public int endpointType = 3;
    public String assetUrl;
    public int contentRating;
    public boolean explicit;
    public boolean playable = true;

    public TestItem(String id) {
        this.id = id;
    }

    @Override
    public int getPlaybackEndpointType() {
        return endpointType;
    }

    @Override
    public String getPlaybackId() {
        return id;
    }

    @Override
    public String getMediaId() {
        return id;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public int getMediaType() {
        return mediaType;
    }

    @Override
    public String getTitle() {
        return "Item " + id;
    }

    @Override
    public String getAssetUrl() {
        return assetUrl;
    }

    @Override
    public int getContentRating() {
        return contentRating;
    }

    @Override
    public boolean isExplicitContent() {
        return explicit;
    }

    @Override
    public boolean hasValidId() {
        // A null id is the only invalid one.
        return id != null;
    }

    @Override
    public boolean isPlayableContent() {
        return playable;
    }
}
