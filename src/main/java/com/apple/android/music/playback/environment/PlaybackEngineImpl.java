/*
 * When an item becomes current, the player is reset, the asset manager is asked for the item's
 * asset, and the returned URL is fed to MediaPlayer. The player prepares asynchronously and starts
 * if playWhenReady is set. loadingItem marks the one request whose result is still wanted, so late
 * results for earlier items are dropped. On completion the play is reported to the queue and
 * playback moves to the next playback index, or stops when there is none.
 */
package com.apple.android.music.playback.environment;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Surface;

import com.apple.android.music.playback.AssetRequester;
import com.apple.android.music.playback.asset.AssetRequestListener;
import com.apple.android.music.playback.asset.AssetRequestManager;
import com.apple.android.music.playback.asset.AssetSource;
import com.apple.android.music.playback.asset.NetworkAssetRequester;
import com.apple.android.music.playback.environment.cache.AssetCache;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlaybackSettings;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueue;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;
import com.apple.android.music.playback.queue.PlaybackQueueManager;
import com.apple.android.music.playback.reporting.PlaybackReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the queue's current item on the device's MediaPlayer, after resolving its asset. Commands,
 * queue events, asset results and player events all arrive on the given handler's looper; the
 * getters may be called from any thread.
 */
final class PlaybackEngineImpl implements PlaybackEngine, PlaybackQueue.Listener, AssetRequestListener,
        AssetSource.AssetSourceListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private final PlaybackQueueManager queue;
    private final AssetRequestManager assetManager;
    /**
     * Copy-on-write, so a listener can be added from another thread while the looper iterates;
     * adding the same listener twice has no effect.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    /* Touched only on the handler's looper, but for the getters */
    private MediaPlayer player;
    /**
     * The item whose asset is being resolved or played, compared by identity with asset results.
     * It stays set after preparing, and is cleared only by unload and the failure paths.
     */
    private volatile PlayerMediaItem loadingItem;
    /**
     * True only between onPrepared and the next unload; player calls that need a prepared player
     * check it first.
     */
    private volatile boolean prepared;
    /**
     * Holds 0, 1 or 2 as in PlaybackEngine, and changes only through setState, so listeners hear
     * every change.
     */
    private volatile int state;
    /**
     * Whether a prepared item should start at once; it is set by prepare, play and pause, and kept
     * across skips while already playing.
     */
    private boolean playWhenReady;
    /**
     * Kept so that a player created later starts at the last volume set.
     */
    private float volume = 1.0f;
    /**
     * The latest failure text from onFailure, added to the next asset error message for the
     * loading item.
     */
    private String lastAssetFailure;

    PlaybackEngineImpl(PlaybackEnvironment environment, Handler handler) {
        // A single cache is shared by the queue and the asset manager.
        AssetCache cache = new AssetCache(environment);
        queue = new PlaybackQueueManager(environment, cache, handler, handler);
        queue.addListener(this);
        assetManager = new AssetRequestManager(environment, cache, new NetworkAssetRequester(environment),
                new AssetRequester(environment, this), this);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(PlaybackQueueItemProvider provider, int insertionType, boolean playWhenReady) {
        // The flag is recorded first, so it is in place whenever onQueueInitialized loads the
        // first item.
        this.playWhenReady = playWhenReady;
        queue.addItems(provider, insertionType);
    }

    @Override
    public void play() {
        playWhenReady = true;
        // If an item is already prepared it just starts. If nothing is loading and there is a
        // current index, that item is loaded. If an item is still loading, the flag set above
        // makes onPrepared start it.
        if (prepared) {
            player.start();
            setState(1);
        } else if (loadingItem == null && queue.getCurrentIndex() >= 0) {
            loadItem(queue.getCurrentIndex());
        }
    }

    @Override
    public void pause() {
        playWhenReady = false;
        // Only a playing engine pauses. If the item is still loading, state still becomes 2, and
        // the cleared flag keeps onPrepared from starting it.
        if (state == 1) {
            if (prepared) {
                player.pause();
            }
            setState(2);
        }
    }

    @Override
    public void stop() {
        playWhenReady = false;
        // Resets the player and drops the loading item, so any asset result still on its way is
        // ignored.
        unload();
        setState(0);
    }

    @Override
    public void seekTo(long positionMs) {
        if (prepared) {
            player.seekTo((int) positionMs);
            notifyStateUpdated();
        }
    }

    @Override
    public void skipBy(int offset) {
        int index = queue.getCurrentIndex();
        // Moves one queue index at a time and stops early at -1. For example, an offset of -2 from
        // index 5 calls getPreviousIndex(5), then getPreviousIndex on that result; an offset of 0
        // reloads the current item.
        for (int step = 0; step < Math.abs(offset) && index != -1; step++) {
            index = offset > 0 ? queue.getNextIndex(index) : queue.getPreviousIndex(index);
        }
        if (index != -1) {
            // Keeps playing across the skip if already playing, and never clears a pending play
            // request.
            playWhenReady |= state == 1;
            loadItem(index);
        }
    }

    @Override
    public void skipToQueueItem(long queueItemId) {
        int index = queue.findIndexOfQueueId(queueItemId);
        // Does nothing unless the queue reports the found index as playable.
        if (queue.isPlayableIndex(index)) {
            playWhenReady |= state == 1;
            loadItem(index);
        }
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        queue.setRepeatMode(repeatMode);
    }

    @Override
    public void setShuffleMode(int shuffleMode) {
        queue.setShuffleMode(shuffleMode);
    }

    @Override
    public void addQueueItems(PlaybackQueueItemProvider provider, int insertionType) {
        queue.addItems(provider, insertionType);
    }

    @Override
    public void removeQueueItem(long queueItemId) {
        queue.removeItem(queueItemId);
    }

    @Override
    public void moveQueueItem(long queueItemId, long placeholderCorrelationId, int placeholderIndex) {
        queue.moveItem(queueItemId, placeholderCorrelationId, placeholderIndex);
    }

    @Override
    public void setVideoSurface(Surface surface) {
        // The player is created on first use, so a surface can be attached before any item loads.
        player().setSurface(surface);
    }

    @Override
    public void setEventCallback(EventCallback callback, Handler handler) {
        // Nothing sends event callbacks to the engine yet.
    }

    @Override
    public void applyPlaybackSettings(PlaybackSettings settings) {
        // No playback settings are offered yet.
    }

    @Override
    public void setPlaybackOption(int option) {
        // No playback options are defined yet.
    }

    @Override
    public void performCommand(PlaybackCommand command) {
        // No commands are defined yet.
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    @Override
    public void restoreState() {
        queue.restoreState();
    }

    @Override
    public void release() {
        unload();
        if (player != null) {
            player.release();
        }
        queue.shutdown();
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public long getCurrentPosition() {
        // Returns -1 until onPrepared; getDuration behaves the same way.
        return prepared ? player.getCurrentPosition() : -1L;
    }

    @Override
    public long getBufferedPosition() {
        return getDuration();
    }

    @Override
    public long getDuration() {
        return prepared ? player.getDuration() : -1L;
    }

    @Override
    public PlayerQueueItem getCurrentItem() {
        return queue.getItemAt(queue.getCurrentIndex());
    }

    @Override
    public PlayerQueueItem getQueueItemAt(int index) {
        return queue.getItemAt(index);
    }

    @Override
    public String getCurrentContainerStoreId() {
        return queue.getProviderIdentifierAt(queue.getCurrentIndex());
    }

    @Override
    public int getCurrentContainerType() {
        return queue.getProviderTypeAt(queue.getCurrentIndex());
    }

    @Override
    public int getCurrentContainerIndex() {
        return queue.getProviderIndexAt(queue.getCurrentIndex());
    }

    @Override
    public int getPlaybackQueueIndex() {
        return queue.getCurrentIndex();
    }

    @Override
    public int getPlaybackQueueItemCount() {
        return queue.getQueueSize();
    }

    @Override
    public List<PlayerQueueItem> getQueueItems() {
        List<PlayerQueueItem> items = new ArrayList<>();
        for (int index = 0; index < queue.getQueueSize(); index++) {
            items.add(queue.getItemAt(index));
        }
        return items;
    }

    @Override
    public boolean isBuffering() {
        // True from loadItem until onPrepared, or until a failure clears loadingItem.
        return loadingItem != null && !prepared;
    }

    @Override
    public float getPlaybackRate() {
        // The rate is 1.0 only while playing and 0.0 otherwise; the player's own speed is not
        // consulted.
        return state == 1 ? 1.0f : 0.0f;
    }

    @Override
    public boolean isLiveStream() {
        // MediaPlayer reports a duration of -1 when none is available, as for a live stream.
        return prepared && player.getDuration() < 0;
    }

    @Override
    public int getRepeatMode() {
        return queue.getRepeatMode();
    }

    @Override
    public int getShuffleMode() {
        return queue.getShuffleMode();
    }

    @Override
    public int getNextItemIndex() {
        return queue.getNextIndex(queue.getCurrentIndex());
    }

    @Override
    public int getPreviousItemIndex() {
        return queue.getPreviousIndex(queue.getCurrentIndex());
    }

    @Override
    public boolean canSkipToQueueItem() {
        return queue.getQueueSize() > 1;
    }

    @Override
    public boolean canSeek() {
        // False while unprepared (-1), for live content (negative) or for a zero duration.
        return getDuration() > 0;
    }

    @Override
    public boolean canSetRepeatMode() {
        return queue.canSetRepeatMode();
    }

    @Override
    public boolean canSetShuffleMode() {
        return queue.canSetShuffleMode();
    }

    @Override
    public boolean canAddQueueItems(int insertionType) {
        return queue.canInsert(insertionType);
    }

    @Override
    public boolean canEditPlaybackQueue() {
        return queue.canEditQueue();
    }

    // PlaybackQueue.Listener

    @Override
    public void onQueueInitialized(PlaybackQueue queue, int insertionType) {
        // Listeners get the new contents before the index change that loading sends.
        notifyQueueChanged();
        if (queue.getCurrentIndex() >= 0) {
            // the queue has already moved its index, and a new queue has no previous item
            loadItem(-1, queue.getCurrentIndex());
        }
    }

    @Override
    public void onQueueChanged(PlaybackQueue queue, int insertionType) {
        notifyQueueChanged();
    }

    @Override
    public void onItemsAdded(PlaybackQueue queue, int playbackType, int insertionType, int providerType) {
        for (Listener listener : listeners) {
            listener.onPlaybackQueueItemsAdded(this, insertionType, queue.getQueueSize(), providerType);
        }
    }

    @Override
    public void onItemLoaded(PlaybackQueue queue, PlayerQueueItem item) {
        for (Listener listener : listeners) {
            listener.onMetadataUpdated(this, item);
        }
    }

    @Override
    public void onRepeatModeChanged(PlaybackQueue queue, int repeatMode) {
        for (Listener listener : listeners) {
            listener.onRepeatModeChanged(this, repeatMode);
        }
    }

    @Override
    public void onShuffleModeChanged(PlaybackQueue queue, int shuffleMode) {
        for (Listener listener : listeners) {
            listener.onShuffleModeChanged(this, shuffleMode);
        }
    }

    @Override
    public void onProviderLoadError(PlaybackQueue queue, PlaybackQueueItemProvider provider, Exception error) {
        notifyError("Provider could not be loaded", error);
    }

    @Override
    public void onQueueError(PlaybackQueue queue, Exception error) {
        notifyError("Queue error", error);
    }

    // Asset resolution

    @Override
    public void onAssetRequestComplete(PlayerMediaItem item, AssetInfo asset) {
        // Drops results for any item but the one loading now, for example after a skip or stop;
        // the comparison is by reference.
        if (item != loadingItem) {
            return;
        }
        try {
            // player() builds the player on first use; prepareAsync returns at once, and
            // onPrepared continues from there.
            player().setDataSource(asset.getUrl());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            loadingItem = null;
            notifyError("Asset could not be played", e);
        }
    }

    @Override
    public void onAssetRequestError(PlayerMediaItem item, IOException e) {
        if (item == loadingItem) {
            loadingItem = null;
            notifyBuffering(false);
            // For example, after onFailure(2, "denied") the message is "Asset unavailable: 2
            // denied"; the stored text is then cleared.
            notifyError(lastAssetFailure != null ? "Asset unavailable: " + lastAssetFailure : "Asset unavailable", e);
            lastAssetFailure = null;
        }
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        lastAssetFailure = errorCode + " " + errorMessage;
    }

    // MediaPlayer

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The player is marked ready before it starts. State 1 is set only when playWhenReady
        // holds, so with the flag false the item stays prepared and the state is left as it was.
        prepared = true;
        notifyBuffering(false);
        if (playWhenReady) {
            player.start();
            setState(1);
        }
        notifyStateUpdated();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The whole duration is reported as the time played, since the item ran to its end.
        int index = queue.getCurrentIndex();
        PlayerQueueItem item = queue.getItemAt(index);
        long played = player.getDuration();
        for (Listener listener : listeners) {
            listener.onItemEnded(this, item, played);
        }
        queue.reportPlaybackAt(new PlaybackReport(item, played, true), index);
        // -1 means there is no next item, so playback stops. Otherwise the next item loads, and it
        // starts once prepared if playWhenReady is still set.
        int next = queue.getNextPlaybackIndex(index);
        if (next == -1) {
            stop();
        } else {
            loadItem(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        notifyError("Player error " + what + ", " + extra, null);
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    // Private

    private MediaPlayer player() {
        // Created once and reused; between items it is reset rather than replaced.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setVolume(volume, volume);
        }
        return player;
    }

    /**
     * Makes the item at the index current and resolves its asset; onAssetRequestComplete plays it.
     */
    private void loadItem(int index) {
        // The current index before the move becomes the oldIndex that listeners receive.
        loadItem(queue.getCurrentIndex(), index);
    }

    private void loadItem(int oldIndex, int index) {
        // The queue index moves and the player is reset before the item is read, so the previous
        // item always stops first.
        queue.setCurrentIndex(index);
        unload();
        PlayerQueueItem item = queue.getItemAt(index);
        // If there is no item at that index, it returns without notifying listeners or requesting
        // anything.
        if (item == null) {
            return;
        }
        for (Listener listener : listeners) {
            listener.onPlaybackIndexChanged(this, oldIndex, index);
        }
        // Set before the request, so a result for this item is accepted and a result for any
        // earlier item is not.
        loadingItem = item.getItem();
        notifyBuffering(true);
        assetManager.requestAsset(loadingItem, this, false);
    }

    private void unload() {
        // Clearing loadingItem here makes any pending asset result for the old item fail the
        // identity check.
        loadingItem = null;
        prepared = false;
        if (player != null) {
            // reset returns the player to its idle state, so a new data source can be set.
            player.reset();
        }
    }

    private void setState(int newState) {
        int oldState = state;
        if (oldState != newState) {
            state = newState;
            for (Listener listener : listeners) {
                listener.onPlaybackStateChanged(this, oldState, newState);
            }
        }
    }

    private void notifyStateUpdated() {
        for (Listener listener : listeners) {
            listener.onPlaybackStateUpdated(this);
        }
    }

    private void notifyBuffering(boolean buffering) {
        for (Listener listener : listeners) {
            listener.onBufferingStateChanged(this, buffering);
        }
    }

    private void notifyQueueChanged() {
        // A single snapshot list is built and shared by all listeners.
        List<PlayerQueueItem> items = getQueueItems();
        for (Listener listener : listeners) {
            listener.onPlaybackQueueChanged(this, items);
        }
    }

    private void notifyError(String message, Exception cause) {
        for (Listener listener : listeners) {
            // Each listener gets its own exception object wrapping the same message and cause.
            listener.onPlaybackError(this, new MediaPlayerException(message, cause));
        }
    }
}
