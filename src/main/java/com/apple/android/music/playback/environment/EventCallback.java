package com.apple.android.music.playback.environment;

/**
 * Receives the engine's events.
 */
public interface EventCallback {
}
