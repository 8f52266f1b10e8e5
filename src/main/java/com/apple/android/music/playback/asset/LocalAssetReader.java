/*
 * Fills in an asset's details from a downloaded file alone: only its extension, after checking
 * that the file opens.
 */
package com.apple.android.music.playback.asset;

import com.apple.android.music.playback.model.AssetInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads what a downloaded asset file tells about itself.
 */
final class LocalAssetReader {

    private final File file;

    LocalAssetReader(File file) {
        this.file = file;
    }

    /**
     * Sets the asset's extension from the file name.
     *
     * @throws IOException when the file can't be opened for reading
     */
    void populate(AssetInfo assetInfo) throws IOException, InterruptedException {
        // Opens the file and closes it at once, reading nothing, just to fail early when it can't
        // be read.
        new FileInputStream(file).close();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The dot is kept: "song.m4a" gives ".m4a", while a name with no dot, or only a leading
        // one like ".tmp", gives an empty extension.
        assetInfo.setExtension(dot > 0 ? name.substring(dot) : "");
    }
}
