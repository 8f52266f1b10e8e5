/*
 * Public face of playback for the app. It offers commands that change playback or the queue,
 * getters that report the current snapshot, and can* checks to consult before issuing the matching
 * command. Items already in the queue are addressed by queue item id, while new items are placed
 * by position. Changes are reported through Listener, whose methods all default to no-ops so an
 * app overrides only the ones it needs.
 */
package com.apple.android.music.playback.controller;

import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;

import java.util.List;

/**
 * Plays a queue of items from the app's providers. Created by {@link MediaPlayerControllerFactory};
 * commands run on the controller's own thread, and listeners are called on the looper of the
 * handler it was created with. States: 0 STOPPED, 1 PLAYING, 2 PAUSED.
 */
public interface MediaPlayerController {

    void prepare(PlaybackQueueItemProvider itemProvider);

    void prepare(PlaybackQueueItemProvider itemProvider, boolean playWhenReady);

    void prepare(PlaybackQueueItemProvider itemProvider, int insertPosition, boolean playWhenReady);

    void play();

    void pause();

    void stop();

    /**
     * The position is in milliseconds from the start of the current item.
     */
    void seekToPosition(long positionMs);

    void skipToPreviousItem();

    void skipToNextItem();

    void skipToQueueItemWithId(long queueItemId);

    void addQueueItems(PlaybackQueueItemProvider itemProvider, int insertPosition);

    void removeQueueItemWithId(long queueItemId);

    /**
     * The target is given by a placeholder's correlation id and index rather than by a plain
     * position.
     */
    void moveQueueItemWithId(long queueItemId, long placeholderCorrelationId, int placeholderIndex);

    void setRepeatMode(int repeatMode);

    void setShuffleMode(int shuffleMode);

    int getPlaybackState();

    long getCurrentPosition();

    long getBufferedPosition();

    long getDuration();

    PlayerQueueItem getCurrentItem();

    String getCurrentContainerStoreId();

    int getCurrentContainerType();

    int getCurrentContainerIndex();

    int getPlaybackQueueIndex();

    int getPlaybackQueueItemCount();

    /**
     * Returns the whole queue as a list, in queue order.
     */
    List<PlayerQueueItem> getQueueItems();

    boolean isBuffering();

    float getPlaybackRate();

    boolean isLiveStream();

    int getRepeatMode();

    int getShuffleMode();

    boolean canSkipToNextItem();

    boolean canSkipToPreviousItem();

    boolean canSkipToQueueItem();

    boolean canSeek();

    boolean canSetRepeatMode();

    boolean canSetShuffleMode();

    boolean canAppendToPlaybackQueue();

    boolean canPrependToPlaybackQueue();

    boolean canEditPlaybackQueue();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void release();

    interface Listener {

        default void onPlaybackStateChanged(MediaPlayerController controller, int oldState, int newState) {
        }

        default void onPlaybackStateUpdated(MediaPlayerController controller) {
        }

        default void onBufferingStateChanged(MediaPlayerController controller, boolean isBuffering) {
        }

        /**
         * Both the old and the new item are passed, so a listener needs no state of its own to
         * tell what changed.
         */
        default void onCurrentItemChanged(MediaPlayerController controller, PlayerQueueItem previousItem,
                PlayerQueueItem currentItem) {
        }

        default void onPlaybackQueueChanged(MediaPlayerController controller, List<PlayerQueueItem> items) {
        }

        /**
         * The argument order here is insertReason first, then position and count.
         * PlaybackEngine.Listener's counterpart takes insertPosition, itemCount, insertReason, so
         * values passed between the two must be reordered.
         */
        default void onPlaybackQueueItemsAdded(MediaPlayerController controller, int insertReason, int insertPosition,
                int itemCount) {
        }

        default void onPlaybackRepeatModeChanged(MediaPlayerController controller, int repeatMode) {
        }

        default void onPlaybackShuffleModeChanged(MediaPlayerController controller, int shuffleMode) {
        }

        default void onMetadataUpdated(MediaPlayerController controller, PlayerQueueItem item) {
        }

        /**
         * timeElapsedMs is how long the ended item played, in milliseconds.
         */
        default void onItemEnded(MediaPlayerController controller, PlayerQueueItem item, long timeElapsedMs) {
        }

        default void onPlaybackError(MediaPlayerController controller, MediaPlayerException error) {
        }

        default void onPlayerStateRestored(MediaPlayerController controller) {
        }
    }
}
