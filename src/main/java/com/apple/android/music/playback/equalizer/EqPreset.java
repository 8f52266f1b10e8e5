/*
 * Serializable pair of a preset name and its equalizer band levels.
 */
package com.apple.android.music.playback.equalizer;

import java.io.Serializable;

/**
 * A named set of equalizer band levels, stored in the eq_config file.
 */
public final class EqPreset implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int[] bandLevels;

    public EqPreset(String name, int[] bandLevels) {
        this.name = name;
        this.bandLevels = bandLevels;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the array given to the constructor, not a copy, so writing into it changes the
     * preset.
     */
    public int[] getBandLevels() {
        return bandLevels;
    }
}
