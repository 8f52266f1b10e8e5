/*
 * Builds the whole order up front in the constructor, so next only walks the array; a count of 0
 * gives -1 at once.
 */
package com.apple.android.music.playback.queue;

import java.util.Random;

/**
 * A random permutation of 0 .. count - 1 that starts with first when first is in range.
 */
final class ShuffleIndexSequence implements IndexSequence {

    private final int[] indices;
    private int position;

    ShuffleIndexSequence(int first, int count) {
        indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = i;
        }
        Random random = new Random();
        // Fisher–Yates shuffle with an unseeded Random, so each order is equally likely and the
        // order differs between runs.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = indices[i];
            indices[i] = indices[j];
            indices[j] = swap;
        }
        // Swaps first to the front: for first 2 and shuffled order [3, 0, 2, 1], the result is [2,
        // 0, 3, 1].
        if (first >= 0 && first < count) {
            for (int i = 0; i < count; i++) {
                if (indices[i] == first) {
                    indices[i] = indices[0];
                    indices[0] = first;
                    break;
                }
            }
        }
    }

    @Override
    public int next() {
        return position < indices.length ? indices[position++] : -1;
    }
}
