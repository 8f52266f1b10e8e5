/*
 * Reads one asset entry's url, flavor, playlistUrl and downloadFlavor; any key missing from the
 * entry leaves its field null.
 */
package com.apple.android.music.playback.request;

import org.json.JSONObject;

/**
 * One asset of a store answer.
 */
public final class AssetResponseItem {

    private final String url;
    private final String flavor;
    private final String playlistUrl;
    private final String downloadFlavor;

    AssetResponseItem(JSONObject json) {
        url = json.optString("url", null);
        flavor = json.optString("flavor", null);
        playlistUrl = json.optString("playlistUrl", null);
        downloadFlavor = json.optString("downloadFlavor", null);
    }

    public String getUrl() {
        return url;
    }

    public String getFlavor() {
        return flavor;
    }

    public String getPlaylistUrl() {
        return playlistUrl;
    }

    public String getDownloadFlavor() {
        return downloadFlavor;
    }
}
