/*
 * Being an IOException, it is also caught by handlers that catch IOException around network work.
 */
package com.apple.android.music.playback.model;

import java.io.IOException;

/**
 * The network or the store's host can't be reached with the current settings.
 */
public class CaptivePortalException extends IOException {

    public CaptivePortalException(String message) {
        super(message);
    }
}
