/*
 * Holds the flavor names in rank order, so an index here gives a tier's rank, with 0 as the best.
 */
package com.apple.android.music.playback.model;

/**
 * The asset flavors, best first. A request for one tier accepts it or any better one.
 */
public final class QualityTiers {

    public static final String[] TIERS = {"HQ", "720p", "480p"};

    private QualityTiers() {
    }
}
