package com.apple.android.music.playback.model;

/**
 * Playback settings an engine may offer or be given.
 */
public interface PlaybackSettings {
}
