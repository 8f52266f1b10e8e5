/*
 * Resolves an item without ever taking a lease, since forceLeaseAcquisition is fixed to false. It
 * looks up the cache in the preferred flavor and runs age verification on a hit. On a miss it
 * checks connectivity and offers the source every flavor from requireAssetFlavors, with fairPlay
 * false. Either way the result must carry a URL.
 */
package com.apple.android.music.playback.asset;

import android.os.Looper;

import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.environment.cache.AssetCache;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.IOException;

/**
 * Endpoint 3 without leases: the cache for the chosen flavor, else the network.
 */
final class StreamingAssetTask extends AssetRequestTask {

    StreamingAssetTask(AssetRequestManager manager, PlayerMediaItem item, PlaybackEnvironment settings,
                       AssetSource leaseSource, NetworkAssetRequester flavorResolver, AssetCache cache,
                       Looper looper, AssetRequestListener listener,
                       AssetSource.AssetSourceListener errorCallback) {
        super(manager, item, settings, leaseSource, false, flavorResolver, cache, looper, listener, errorCallback);
    }

    @Override
    protected AssetInfo fetchAsset() throws IOException {
        long assetId = parseAssetId();
        String[] assetFlavors = requireAssetFlavors();
        String assetFlavor = preferredFlavor(assetFlavors);

        AssetInfo assetInfo = cache.findAsset(assetId, 3, assetFlavor);
        if (assetInfo != null) {
            enforceAgeVerification(assetId);
        } else {
            checkNetwork();
            // Unlike the cache lookup, this passes the whole flavor list, so the source may answer
            // in any of them.
            assetInfo = assetSource.requestAsset(assetId, assetFlavors, false);
        }
        return requireUrl(assetInfo);
    }
}
