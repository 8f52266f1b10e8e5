/*
 * Checked wrapper that keeps the engine's underlying error as its cause.
 */
package com.apple.android.music.playback.model;

/**
 * An error reported by the playback engine.
 */
public class MediaPlayerException extends Exception {

    public MediaPlayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
