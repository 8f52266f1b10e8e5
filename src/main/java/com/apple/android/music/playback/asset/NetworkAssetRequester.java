/*
 * Picks the flavors an item may be requested in, from the item's type and the resolutions the
 * environment reports as supported.
 */
package com.apple.android.music.playback.asset;

import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.model.PlayerMediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the asset flavors an item may be requested in.
 */
public final class NetworkAssetRequester {

    /**
     * The order here fixes the best-first order of the returned array.
     */
    private static final String[] VIDEO_TIERS = {"720p", "480p"};
    private final PlaybackEnvironment settings;

    public NetworkAssetRequester(PlaybackEnvironment settings) {
        this.settings = settings;
    }

    /**
     * Audio takes the top flavor; music videos and videos (types 3 and 4) the video tiers the
     * display supports, best first.
     */
    public String[] getAssetFlavors(PlayerMediaItem item) {
        int type = item.getType();
        if (type != 3 && type != 4) {
            return new String[]{"HQ"};
        }
        List<String> flavors = new ArrayList<>(VIDEO_TIERS.length);
        for (String tier : VIDEO_TIERS) {
            if (settings.supportsResolution(tier)) {
                flavors.add(tier);
            }
        }
        // The array is empty when neither tier is supported; with only 480p supported, a video
        // gets {"480p"}.
        return flavors.toArray(new String[0]);
    }
}
