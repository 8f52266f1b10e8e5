/*
 * Callback that takes a batch of the user's queue edits as one list per call.
 */
package com.apple.android.music.playback.environment.queuechange.listener;

import com.apple.android.music.playback.environment.queuechange.QueueChangeInfo;

import java.util.List;

/**
 * Told of changes a user made to the queue.
 */
public interface QueueChangeListener {

    void onUserQueueChanged(List<QueueChangeInfo> changes);
}
