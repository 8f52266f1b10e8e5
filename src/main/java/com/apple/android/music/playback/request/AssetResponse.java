/*
 * Parses a store answer once, in its constructor. The failure fields are null when absent, and
 * assets is empty, never null, when the array is missing.
 */
package com.apple.android.music.playback.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's answer to an asset request: a JSON object with failureType and failureDescription
 * when it failed, else an array assets.
 */
public final class AssetResponse {

    private final String failureType;
    private final String failureDescription;
    private final List<AssetResponseItem> assets;

    AssetResponse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        failureType = json.optString("failureType", null);
        failureDescription = json.optString("failureDescription", null);
        assets = new ArrayList<>();
        JSONArray items = json.optJSONArray("assets");
        // A null array ends the loop at once; an element that isn't an object makes getJSONObject
        // throw, which fails the whole parse.
        for (int i = 0; items != null && i < items.length(); i++) {
            assets.add(new AssetResponseItem(items.getJSONObject(i)));
        }
    }

    public String getFailureType() {
        return failureType;
    }

    public String getFailureDescription() {
        return failureDescription;
    }

    public List<AssetResponseItem> getAssets() {
        // Returns the list itself, so changes to it are seen by every holder of this response.
        return assets;
    }
}
