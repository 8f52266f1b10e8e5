/*
 * Read-only view of the equalizer's state, mode, availability and presets.
 */
package com.apple.android.music.playback.equalizer;

import java.util.List;

/**
 * The equalizer's state, presets, availability and mode.
 */
public interface EqualizerConfig {

    int getState();

    List<EqPreset> getPresets();

    boolean isUnset();

    boolean isAvailable();

    int getMode();
}
