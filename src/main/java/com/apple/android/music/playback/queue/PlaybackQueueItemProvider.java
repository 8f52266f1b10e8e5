/*
 * Lets an app feed the queue. The queue gives each provider an id, and prepare does its work on
 * the executor and answers through the Listener on the handler. Items are then read by index
 * through getItemCount and getMediaItem. Because the interface is Serializable, every field of an
 * implementation must be Serializable or transient, or saving the queue fails with
 * NotSerializableException.
 */
package com.apple.android.music.playback.queue;

import android.os.Handler;

import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.reporting.PlaybackReport;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.ExecutorService;

/**
 * The app's source of queue items. The queue saves its providers with writeObject, so they are
 * Serializable, and prepares them again after a restore.
 */
public interface PlaybackQueueItemProvider extends Serializable {

    /**
     * -1 until the queue assigns one.
     */
    int getId();

    void setId(int id);

    String getIdentifier();

    int getProviderType();

    int getItemCount();

    /**
     * @return the item at the index, or null while it is not available yet
     */
    PlayerMediaItem getMediaItem(int index);

    /**
     * @return the index to start playback at, or -1 for none
     */
    int getStartIndex();

    boolean isDynamic();

    int getPreferredShuffleMode();

    /**
     * @return the shuffle mode asked for, or -1 to follow the queue's
     */
    int getRequestedShuffleMode();

    void setRequestedShuffleMode(int shuffleMode);

    boolean supportsInsertionType(int insertionType);

    /**
     * Prepares the items, on the executor, and reports to the listener on the handler.
     */
    void prepare(PlaybackQueue queue, PlaybackEnvironment environment, ExecutorService executor, Handler handler,
            Listener listener);

    void reportPlayback(PlaybackReport report, int index);

    void release(boolean removeItems);

    /**
     * onProviderItemAvailable names one provider index that became available, while the other
     * three callbacks concern the provider as a whole.
     */
    interface Listener {

        void onProviderPrepared(PlaybackQueueItemProvider provider);

        void onProviderError(PlaybackQueueItemProvider provider, IOException error);

        void onProviderNeedsItemsRefreshed(PlaybackQueueItemProvider provider);

        void onProviderItemAvailable(PlaybackQueueItemProvider provider, int providerIndex);
    }
}
