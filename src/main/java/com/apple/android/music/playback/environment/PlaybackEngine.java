/*
 * Contract for the engine that plays the queue. It offers commands that drive playback and edit
 * the queue, getters for the current snapshot, can* checks, and a Listener for changes. Queue
 * contents arrive through providers, with an insertion type saying where they go, while items
 * already queued are addressed by queue item id. PlaybackEngineImpl implements it on the device's
 * MediaPlayer.
 */
package com.apple.android.music.playback.environment;

import android.os.Handler;
import android.view.Surface;

import com.apple.android.music.playback.environment.queuechange.QueueChangeInfo;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlaybackSettings;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;

import java.util.List;
import java.util.Set;

/**
 * Plays the queue. States: 0 STOPPED, 1 PLAYING, 2 PAUSED.
 */
public interface PlaybackEngine {

    void addListener(Listener listener);

    /**
     * playWhenReady decides whether the item that becomes current starts playing once it is
     * prepared.
     */
    void prepare(PlaybackQueueItemProvider provider, int insertionType, boolean playWhenReady);

    void play();

    void pause();

    void stop();

    void seekTo(long positionMs);

    /**
     * A positive offset moves forward and a negative one moves back, one queue step per unit of
     * the offset.
     */
    void skipBy(int offset);

    void skipToQueueItem(long queueItemId);

    void setRepeatMode(int repeatMode);

    void setShuffleMode(int shuffleMode);

    void addQueueItems(PlaybackQueueItemProvider provider, int insertionType);

    void removeQueueItem(long queueItemId);

    /**
     * The destination is described by a placeholder's correlation id and index rather than by a
     * plain position.
     */
    void moveQueueItem(long queueItemId, long placeholderCorrelationId, int placeholderIndex);

    void setVideoSurface(Surface surface);

    void setEventCallback(EventCallback callback, Handler handler);

    void applyPlaybackSettings(PlaybackSettings settings);

    void setPlaybackOption(int option);

    void performCommand(PlaybackCommand command);

    void setVolume(float volume);

    void restoreState();

    void release();

    int getPlaybackState();

    /**
     * The position is in milliseconds; PlaybackEngineImpl returns -1 while no item is prepared.
     */
    long getCurrentPosition();

    long getBufferedPosition();

    long getDuration();

    PlayerQueueItem getCurrentItem();

    PlayerQueueItem getQueueItemAt(int index);

    String getCurrentContainerStoreId();

    int getCurrentContainerType();

    int getCurrentContainerIndex();

    int getPlaybackQueueIndex();

    int getPlaybackQueueItemCount();

    List<PlayerQueueItem> getQueueItems();

    boolean isBuffering();

    float getPlaybackRate();

    boolean isLiveStream();

    int getRepeatMode();

    int getShuffleMode();

    /**
     * These are the queue indexes on either side of the current item; -1 means there is none,
     * which is how skipBy treats it.
     */
    int getNextItemIndex();

    int getPreviousItemIndex();

    boolean canSkipToQueueItem();

    boolean canSeek();

    boolean canSetRepeatMode();

    boolean canSetShuffleMode();

    /**
     * insertionType is the same code that prepare and addQueueItems take, so callers can check
     * before inserting.
     */
    boolean canAddQueueItems(int insertionType);

    boolean canEditPlaybackQueue();

    /**
     * Every method defaults to a no-op, so a listener overrides only the events it needs.
     */
    interface Listener {

        default void onPlaybackStateChanged(PlaybackEngine engine, int oldState, int newState) {
        }

        default void onPlaybackStateUpdated(PlaybackEngine engine) {
        }

        default void onBufferingStateChanged(PlaybackEngine engine, boolean isBuffering) {
        }

        /**
         * PlaybackEngineImpl passes -1 as oldIndex when a fresh queue starts playing.
         */
        default void onPlaybackIndexChanged(PlaybackEngine engine, int oldIndex, int newIndex) {
        }

        default void onQueueChanges(PlaybackEngine engine, List<QueueChangeInfo> changes) {
        }

        default void onMetadataUpdated(PlaybackEngine engine, PlayerQueueItem queueItem) {
        }

        default void onPlaybackSettingsAvailable(PlaybackEngine engine, Set<PlaybackSettings> settings) {
        }

        default void onPlaybackQueueChanged(PlaybackEngine engine, List<PlayerQueueItem> items) {
        }

        /**
         * The argument order differs from MediaPlayerController.Listener's
         * onPlaybackQueueItemsAdded, which takes insertReason first.
         */
        default void onPlaybackQueueItemsAdded(PlaybackEngine engine, int insertPosition, int itemCount,
                int insertReason) {
        }

        /**
         * timeElapsedMs is in milliseconds; PlaybackEngineImpl reports the item's full duration
         * when it plays to the end.
         */
        default void onItemEnded(PlaybackEngine engine, PlayerQueueItem item, long timeElapsedMs) {
        }

        default void onPlaybackError(PlaybackEngine engine, MediaPlayerException error) {
        }

        default void onRepeatModeChanged(PlaybackEngine engine, int repeatMode) {
        }

        default void onShuffleModeChanged(PlaybackEngine engine, int shuffleMode) {
        }

        default void onVisualizationSizeChanged(PlaybackEngine engine, int width, int height, float aspectRatio) {
        }

        default void onPlaybackProgress(PlaybackEngine engine, long position, long duration) {
        }

        default void onBufferingProgress(PlaybackEngine engine, long position, long duration) {
        }
    }
}
