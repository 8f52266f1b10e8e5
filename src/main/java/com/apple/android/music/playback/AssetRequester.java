/*
 * Fetches playback asset details for one store ID by running an AssetRequest and turning the first
 * returned item into an AssetInfo, and passes failures on to a listener that is held only weakly.
 * requestAsset and onFailure meet when the response carries a failure type: that type is parsed
 * and handed to onFailure, which clears the in-progress flag and then notifies the listener if it
 * is still reachable. requestLease always grants and getToken supplies no token.
 */
package com.apple.android.music.playback;

import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.asset.AssetSource;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.request.AssetRequest;
import com.apple.android.music.playback.request.AssetResponse;
import com.apple.android.music.playback.request.AssetResponseItem;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AssetRequester implements AssetSource, AssetSource.AssetSourceListener {

    /**
     * Weak reference, so the requester does not keep the listener alive; once the listener is
     * collected, failures are dropped without notice.
     */
    private WeakReference<AssetSourceListener> listener;
    private PlaybackEnvironment environment;
    /**
     * Starts false; onFailure sets it back to false.
     */
    private AtomicBoolean inProgress;

    public AssetRequester(PlaybackEnvironment environment, AssetSourceListener assetSourceListener) {
        this.environment = environment;
        listener = new WeakReference<>(assetSourceListener);
        inProgress = new AtomicBoolean(false);
    }

    @Override
    public AssetInfo requestAsset(long storeId, String[] qualities, boolean fairPlay) {
        AssetInfo assetResponseInfo = null;

        // The response is read as soon as execute returns; a null response makes the method return
        // null without any callback.
        AssetRequest assetRequest = new AssetRequest(environment, storeId);
        assetRequest.execute();
        AssetResponse response = assetRequest.getResponse();

        if (response != null) {
            String failureTypeString = response.getFailureType();
            // A non-empty failure type must be a decimal integer string, since Integer.valueOf
            // throws NumberFormatException otherwise; on failure the listener is told first and
            // then null is returned.
            if (failureTypeString != null && !failureTypeString.isEmpty()) {
                String failureDescription = response.getFailureDescription();
                onFailure(Integer.valueOf(failureTypeString), failureDescription);
                return null;
            }

            List<AssetResponseItem> assets = response.getAssets();
            if (assets != null && !assets.isEmpty()) {
                // Only the first item of the list is used, and an empty or null list yields null.
                AssetResponseItem asset = assets.get(0);
                String flavor = asset.getFlavor();
                String playlistUrl = asset.getPlaylistUrl();
                // The streaming form needs both a playlist URL and a flavor and gets the ".m3u8"
                // extension plus the caller's fairPlay flag; otherwise the direct URL and the
                // download flavor are used and fairPlay is left unset.
                if (playlistUrl != null && !playlistUrl.isEmpty()
                    && flavor != null && !flavor.isEmpty()) {

                    assetResponseInfo = new AssetInfo(storeId, "", 7);
                    assetResponseInfo.setUrl(asset.getUrl());
                    assetResponseInfo.setPlaylistUrl(playlistUrl);
                    assetResponseInfo.setFlavor(flavor);
                    assetResponseInfo.setExtension(".m3u8");
                    assetResponseInfo.setFairPlay(fairPlay);
                } else {
                    assetResponseInfo = new AssetInfo(storeId, "", 1);
                    assetResponseInfo.setUrl(asset.getUrl());
                    assetResponseInfo.setFlavor(asset.getDownloadFlavor());
                }
            }
        }
        return assetResponseInfo;
    }

    @Override
    public boolean requestLease(boolean fairPlay) {
        // Always grants the lease, whatever fairPlay is.
        return true;
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        inProgress.set(false);
        AssetSourceListener listener = this.listener.get();
        if (listener != null) {
            listener.onFailure(errorCode, errorMessage);
        }
    }

    @Override
    public String getToken() {
        return null;
    }

}
