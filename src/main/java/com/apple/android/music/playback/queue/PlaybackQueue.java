/*
 * Defines the queue the player walks. Providers add items, and the queue keeps them by position,
 * each with a long queue id, the provider it came from and that provider's own index for it. It
 * also holds the current position, the repeat and shuffle modes and the checks on what may be
 * edited, and tells its Listeners of changes. Code that must find an item again can keep its queue
 * id and turn it back into a position with getIndexOfQueueId.
 */
package com.apple.android.music.playback.queue;

import android.database.sqlite.SQLiteDatabase;

import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.reporting.PlaybackReport;

import java.util.List;

/**
 * The playback queue, built from the items of its providers.
 */
public interface PlaybackQueue {

    void addItems(PlaybackQueueItemProvider provider, int insertionType);

    void removeItem(long itemId);

    void moveItem(long from, long to, int insertBehaviour);

    void setCurrentIndex(int index);

    void setRepeatMode(int repeatMode);

    void setShuffleMode(int shuffleMode);

    void checkProvidersAt(int start, int count);

    void reportPlaybackAt(PlaybackReport report, int index);

    int getCurrentIndex();

    int getFirstPlayableIndex();

    int getQueueSize();

    PlayerQueueItem getItemAt(int index);

    long getQueueIdAt(int index);

    String getProviderIdentifierAt(int index);

    int getProviderTypeAt(int index);

    int getProviderIndexAt(int index);

    List<PlayerQueueItem> getUpcomingItems();

    int getIndexOfQueueId(long queueId);

    int findIndexOfQueueId(long queueId);

    int getRepeatMode();

    int getShuffleMode();

    int getNextIndex(int currentIndex);

    int getPreviousIndex(int currentIndex);

    int adjustIndex(int index);

    int getNextPlaybackIndex(int index);

    boolean isPlayableIndex(int index);

    boolean canSetRepeatMode();

    boolean canSetShuffleMode();

    boolean canInsert(int insertionType);

    boolean canEditQueue();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * The database where providers keep their items (table provider_media_item).
     */
    SQLiteDatabase getDatabase();

    void restoreState();

    void shutdown();

    /**
     * Every callback defaults to doing nothing, so a listener overrides only what it handles. Each
     * callback passes the queue, so one listener can serve several queues.
     */
    interface Listener {

        default void onQueueInitialized(PlaybackQueue queue, int insertionType) {
        }

        default void onQueueChanged(PlaybackQueue queue, int insertionType) {
        }

        default void onItemLoaded(PlaybackQueue queue, PlayerQueueItem item) {
        }

        default void onItemsAdded(PlaybackQueue queue, int playbackType, int insertionType, int providerType) {
        }

        default void onRepeatModeChanged(PlaybackQueue queue, int repeatMode) {
        }

        default void onQueueReloaded(PlaybackQueue queue) {
        }

        default void onShuffleModeChanged(PlaybackQueue queue, int shuffleMode) {
        }

        default void onProviderLoadError(PlaybackQueue queue, PlaybackQueueItemProvider provider, Exception error) {
        }

        default void onQueueError(PlaybackQueue queue, Exception error) {
        }
    }
}
