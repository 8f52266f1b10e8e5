/*
 * Builds an asset straight from the URL the item carries, with no cache lookup, network request or
 * lease. When that URL is missing it fails with AssetUnavailableException. Otherwise the asset
 * gets an id parsed from the playback id and the first entry of getAssetFlavors().
 */
package com.apple.android.music.playback.asset;

import android.os.Looper;

import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.environment.cache.AssetCache;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.AssetUnavailableException;
import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.IOException;

/**
 * Endpoint 2: the item's own asset URL.
 */
final class AlternateAssetTask extends AssetRequestTask {

    AlternateAssetTask(AssetRequestManager manager, PlayerMediaItem item, PlaybackEnvironment settings,
                       AssetSource leaseSource, boolean forceLeaseAcquisition,
                       NetworkAssetRequester flavorResolver, AssetCache cache, Looper looper,
                       AssetRequestListener listener, AssetSource.AssetSourceListener errorCallback) {
        super(manager, item, settings, leaseSource, forceLeaseAcquisition, flavorResolver, cache, looper, listener, errorCallback);
    }

    @Override
    protected AssetInfo fetchAsset() throws IOException {
        String url = item.getAssetUrl();
        // An empty URL counts as missing, the same as null.
        if (url == null || url.isEmpty()) {
            throw new AssetUnavailableException(item);
        }
        // The id stays 0 when the playback id is not numeric.
        long assetId = 0;
        try {
            // Long.parseLong also throws NumberFormatException for a null playback id, so a null
            // id also leaves the asset id at 0.
            assetId = Long.parseLong(item.getPlaybackId());
        } catch (NumberFormatException e) {
        }
        AssetInfo assetInfo = new AssetInfo(assetId, getAssetFlavors()[0], 1);
        assetInfo.setUrl(url);
        return assetInfo;
    }
}
