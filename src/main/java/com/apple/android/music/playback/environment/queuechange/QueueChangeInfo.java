package com.apple.android.music.playback.environment.queuechange;

/**
 * A change a user made to the queue.
 */
public interface QueueChangeInfo {
}
