/*
 * Callback for one asset request, reporting either the resolved asset or the IOException that
 * ended it, with the item passed along so stale results can be told apart.
 */
package com.apple.android.music.playback.asset;

import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.IOException;

/**
 * Receives the one result of an asset request.
 */
public interface AssetRequestListener {

    void onAssetRequestComplete(PlayerMediaItem item, AssetInfo asset);

    void onAssetRequestError(PlayerMediaItem item, IOException e);
}
