package com.apple.android.music.playback.environment;

/**
 * A command for the engine.
 */
public interface PlaybackCommand {
}
