/*
 * Resolves an item in the single top flavor, trying a downloaded file first, then the asset cache,
 * then the network. A local or cached hit goes through age verification and a lease request, then
 * is returned as found. A miss checks connectivity and asks the asset source for that one flavor,
 * passing forceLease as the fairPlay flag and requiring a URL on the result.
 */
package com.apple.android.music.playback.asset;

import android.os.Looper;

import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.environment.cache.AssetCache;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.IOException;

/**
 * Endpoint 1: the top flavor, from a local download, else the cache, else the network.
 */
final class HqAssetTask extends AssetRequestTask {

    HqAssetTask(AssetRequestManager manager, PlayerMediaItem item, PlaybackEnvironment settings,
                AssetSource leaseSource, boolean forceLeaseAcquisition,
                NetworkAssetRequester flavorResolver, AssetCache cache, Looper looper,
                AssetRequestListener listener, AssetSource.AssetSourceListener errorCallback) {
        super(manager, item, settings, leaseSource, forceLeaseAcquisition, flavorResolver, cache, looper, listener, errorCallback);
    }

    @Override
    protected AssetInfo fetchAsset() throws IOException {
        long assetId = parseAssetId();
        String[] assetFlavors = requireAssetFlavors();

        AssetInfo assetInfo = AssetResolveTask.findLocalAsset(item, settings);
        boolean assetFromDownload = assetInfo != null;
        if (!assetFromDownload) {
            assetInfo = cache.findAsset(assetId, 3, assetFlavors[0]);
        }
        if (assetInfo != null) {
            enforceAgeVerification(assetId);
            // This line is only reached with an asset in hand, so one of the two arguments is
            // true, shouldWaitForLease returns true, and requestLease always gets true here.
            requestLease(shouldWaitForLease(assetFromDownload, !assetFromDownload));
            return assetInfo;
        }

        checkNetwork();
        return requireUrl(assetSource.requestAsset(assetId, new String[]{assetFlavors[0]}, forceLease));
    }

    @Override
    protected boolean shouldWaitForLease(boolean assetFromDownload, boolean assetFromCache) {
        return assetFromDownload || assetFromCache;
    }
}
