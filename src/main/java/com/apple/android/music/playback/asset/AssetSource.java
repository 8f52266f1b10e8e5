/*
 * Contract for the network side of asset resolution: looking up a store id in a list of acceptable
 * qualities, taking the playback lease, and supplying a token.
 */
package com.apple.android.music.playback.asset;

import com.apple.android.music.playback.model.AssetInfo;

/**
 * Resolves store ids into assets over the network and holds the playback lease.
 */
public interface AssetSource {

    /**
     * @return the asset for the id in one of the qualities, or null when there is none
     */
    AssetInfo requestAsset(long storeId, String[] qualities, boolean fairPlay);

    /**
     * @return whether the lease is held
     */
    boolean requestLease(boolean fairPlay);

    String getToken();

    interface AssetSourceListener {

        void onFailure(int errorCode, String errorMessage);

        /**
         * Defaults to a no-op, so a listener only has to implement onFailure.
         */
        default void onError(int errorCode, String errorMessage) {
        }
    }
}
