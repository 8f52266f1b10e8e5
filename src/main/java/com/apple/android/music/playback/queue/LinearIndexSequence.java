/*
 * Counts up from start: with start 3 and count 2, next returns 3, then 4, then -1 on every later
 * call.
 */
package com.apple.android.music.playback.queue;

/**
 * start, start + 1, ... for count indices.
 */
final class LinearIndexSequence implements IndexSequence {

    private final int end;
    private int nextIndex;

    LinearIndexSequence(int count) {
        this(0, count);
    }

    LinearIndexSequence(int start, int count) {
        this.nextIndex = start;
        this.end = start + count;
    }

    @Override
    public int next() {
        return nextIndex < end ? nextIndex++ : -1;
    }
}
