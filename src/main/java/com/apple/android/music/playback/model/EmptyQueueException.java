/*
 * Checked exception with a fixed message and no cause.
 */
package com.apple.android.music.playback.model;

/**
 * The queue holds no playable item.
 */
public class EmptyQueueException extends Exception {

    public EmptyQueueException() {
        super("No playable item in the queue");
    }
}
