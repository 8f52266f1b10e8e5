/*
 * One static check with no instances, deciding from the scheme and path alone; the file system is
 * never touched.
 */
package com.apple.android.music.playback.util;

import android.net.Uri;

/**
 * Tells local file URIs (a file scheme, or none with an absolute path) from remote ones.
 */
public final class LocalFileValidator {

    private LocalFileValidator() {
    }

    public static boolean isLocalFile(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return scheme == null ? uri.getPath().startsWith("/") : "file".equals(scheme);
    }
}
