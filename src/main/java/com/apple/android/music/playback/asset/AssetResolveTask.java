/*
 * Resolves an asset by trying sources in order: a URL asset for type 7 items, a readable local
 * file, the cache entry for the preferred flavor, then the lease source over the network. Local
 * and cached assets pass age verification and a lease request before use, and the network path
 * first checks that downloads and the network are available. A canceled request, or a result with
 * no usable URL, ends as AssetUnavailableException, with any network failure kept as its cause.
 */
package com.apple.android.music.playback.asset;

import android.net.Uri;
import android.os.Looper;
import android.os.OperationCanceledException;

import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.environment.cache.AssetCache;
import com.apple.android.music.playback.model.AssetErrorEvent;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.AssetUnavailableException;
import com.apple.android.music.playback.model.MissingFileEvent;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.UnreadableFileEvent;
import com.apple.android.music.playback.util.LocalFileValidator;

import java.io.File;
import java.io.IOException;

final class AssetResolveTask extends AssetRequestTask {
    AssetResolveTask(AssetRequestManager manager, PlayerMediaItem item,
                     PlaybackEnvironment settings, NetworkAssetRequester flavorResolver,
                     AssetSource leaseSource, boolean forceLeaseAcquisition,
                     AssetCache assetCache, Looper looper,
                     AssetRequestListener listener, AssetSource.AssetSourceListener errorCallback) {
        super(manager, item, settings, leaseSource, forceLeaseAcquisition, flavorResolver, assetCache, looper, listener, errorCallback);
    }

    @Override
    protected AssetInfo fetchAsset() throws IOException {
        AssetInfo assetInfo;

        // Type 7 items with a URL return here, skipping id parsing, age verification and the lease
        // request.
        assetInfo = createUrlAsset(item);
        if (assetInfo != null) {
            return assetInfo;
        }

        // Parsing happens before any lookup, so a non-numeric id fails with IOException even when
        // a local file exists.
        long assetId = parseAssetId();

        // Set only when the network asset request was canceled
        boolean requestCanceled = false;
        // The network request's failure, kept as the cause of the unavailable error
        Exception requestError = null;

        assetInfo = findLocalAsset(item, settings);
        boolean assetFromDownload = assetInfo != null;
        if (assetFromDownload) {

            // This class does not override shouldWaitForLease, so the base rule yields false here.
            boolean waitForLease = shouldWaitForLease(assetFromDownload, false);

            // Age verification precedes the lease request, so a restricted item throws before any
            // lease is asked for.
            enforceAgeVerification(assetId);
            requestLease(waitForLease);
            // A local asset returns without the final URL check, since findLocalAsset always sets
            // a file URL on what it returns.
            return assetInfo;
        } else {
            String[] assetFlavors = requireAssetFlavors();

            String assetFlavor = preferredFlavor(assetFlavors);

            // The cache is searched with source type 3 and only the preferred flavor; a miss falls
            // through to the network with the full flavor list.
            assetInfo = cache.findAsset(assetId, 3, assetFlavor);

            boolean assetFromCache = assetInfo != null;
            if (assetFromCache) {

                boolean waitForLease = shouldWaitForLease(false, assetFromCache);

                enforceAgeVerification(assetId);
                requestLease(waitForLease);
            } else {

                // A failed check propagates from here, before any network request is made.
                checkNetwork();

                try {

                    assetInfo = assetSource.requestAsset(assetId, assetFlavors, forceLease);

                } catch (final OperationCanceledException e) {

                    // A cancel leaves requestError null, so the unavailable error below carries no
                    // cause.
                    requestCanceled = true;

                } catch (final Exception e) {

                    // Any other failure is held rather than thrown; assetInfo stays null, so the
                    // check below throws with this as the cause.
                    requestError = e;
                }
            }
        }

        // A canceled request, and an asset with a null or empty URL, are treated as unavailable,
        // whatever its source.
        if (requestCanceled || assetInfo == null || assetInfo.getUrl() == null || assetInfo.getUrl().isEmpty()) {
            // initCause returns Throwable, hence the cast back to AssetUnavailableException.
            throw (AssetUnavailableException) new AssetUnavailableException(item).initCause(requestError);
        }

        return assetInfo;
    }

    /**
     * Returns null when the item URL is empty, not a local file, missing, unreadable, or fails to
     * populate; flavor is "HQ" for type 1 items and "720p" otherwise, with source type 3.
     */
    static AssetInfo findLocalAsset(PlayerMediaItem item, PlaybackEnvironment settings) {
        AssetInfo assetInfo = null;
        String localUri = item.getAssetUrl();
        if (localUri != null && !localUri.isEmpty()) {
            Uri uri = Uri.parse(localUri);
            if (LocalFileValidator.isLocalFile(uri)) {
                File localFile = new File(uri.getPath());
                if (!localFile.exists()) {

                    new MissingFileEvent(item, 3);

                } else if (!localFile.canRead()) {

                    new UnreadableFileEvent(item, 3);
                } else {
                    // This sits outside the try; on the fetchAsset path the same id was already
                    // parsed, so it is numeric here.
                    long assetId = Long.parseLong(item.getPlaybackId());
                    String assetFlavor = item.getType() == 1 ? "HQ" : "720p";
                    assetInfo = new AssetInfo(assetId, assetFlavor, 3);
                    assetInfo.setUrl(Uri.fromFile(localFile).toString());
                    assetInfo.setFileSize(localFile.length());

                    LocalAssetReader reader = new LocalAssetReader(localFile);

                    // Every failure while populating discards the partial asset and returns null,
                    // so fetchAsset falls through to the cache.
                    try {
                        reader.populate(assetInfo);
                    } catch (IOException e) {

                        new AssetErrorEvent(item, e.getMessage());
                        assetInfo = null;
                    } catch (InterruptedException e) {

                        new AssetErrorEvent(item, e.getMessage());
                        assetInfo = null;
                    } catch (Exception e) {

                        new AssetErrorEvent(item, e.getMessage());
                        assetInfo = null;
                    }
                }
            }
        }

        return assetInfo;
    }


    private static AssetInfo createUrlAsset(PlayerMediaItem item) {
        AssetInfo alternateAsset = null;

        if (item.getType() == 7) {

            String url = item.getAssetUrl();

            if (url != null && !url.isEmpty()) {

                // An id that cannot be parsed leaves 0 as the asset id.
                long assetId = 0;
                try {
                    assetId = Long.parseLong(item.getPlaybackId());
                } catch (Exception e) {
                }

                // Only type 7 items reach this line, so neither test matches and the flavor is
                // always "480p".
                String assetFlavor = item.getType() == 1 || item.getType() == 5 ? "HQ" : "480p";
                alternateAsset = new AssetInfo(assetId, assetFlavor, 1);
                alternateAsset.setUrl(url);
            }
        }

        return alternateAsset;
    }
}
