/*
 * Wraps a playback engine in an asynchronous controller. Public command methods only pack their
 * arguments into Messages for a private playback thread, while query methods read the engine
 * directly on the caller's thread. One handleMessage serves two Handlers: codes 1–18 and 33–35 run
 * commands on the playback thread, and codes 19–32 are posted by the engine listener callbacks and
 * fanned out to registered listeners on the looper of the Handler given to the constructor.
 * Starting playback first asks for audio focus, then takes the Wi-Fi and wake locks and notifies
 * the session notifier; pausing, stopping, releasing and engine state 0 undo those steps in part
 * or in full.
 */
package com.apple.android.music.playback.controller;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.util.Pair;
import android.view.Surface;

import com.apple.android.music.playback.environment.EnvironmentFactory;
import com.apple.android.music.playback.environment.EventCallback;
import com.apple.android.music.playback.environment.PlaybackCommand;
import com.apple.android.music.playback.environment.PlaybackEngine;
import com.apple.android.music.playback.environment.PlaybackEngineFactory;
import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.environment.queuechange.QueueChangeInfo;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlaybackSettings;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;
import com.apple.android.music.playback.reporting.PlaybackReporter;
import com.apple.android.music.playback.util.MessageHelper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The instance is its own audio focus listener, Handler callback and engine listener, so all three
 * event sources end up in the same message switch.
 */
final class MediaPlayerControllerImpl implements AudioManager.OnAudioFocusChangeListener, Handler.Callback, PlaybackEngine.Listener, MediaPlayerController {
    /**
     * Notification codes 19–32 share one what space with the command codes 1–18 and 33–35, because
     * both Handlers route to this class's handleMessage; a new code must not collide with an
     * existing one in either range.
     */
    private static final int ACTION_NOTIFY_BUFFERING_STATE_CHANGE = 21;
    private static final int ACTION_NOTIFY_ITEM_ENDED = 28;
    private static final int ACTION_NOTIFY_PLAYBACK_ERROR = 31;
    private static final int ACTION_NOTIFY_PLAYBACK_INDEX_CHANGE = 22;
    private static final int ACTION_NOTIFY_PLAYBACK_QUEUE_CHANGED = 23;
    private static final int ACTION_NOTIFY_PLAYBACK_QUEUE_ITEMS_ADDED = 24;
    private static final int ACTION_NOTIFY_PLAYBACK_REPEAT_MODE_CHANGE = 25;
    private static final int ACTION_NOTIFY_PLAYBACK_SHUFFLE_MODE_CHANGE = 26;
    private static final int ACTION_NOTIFY_PLAYBACK_STATE_CHANGE = 19;
    private static final int ACTION_NOTIFY_PLAYBACK_STATE_UPDATE = 20;
    private static final int ACTION_NOTIFY_PLAYER_STATE_RESTORED = 32;
    private static final int ACTION_NOTIFY_TIMED_META_DATA = 27;
    private static final int ACTION_NOTIFY_UI_SETTINGS = 30;
    private static final int ACTION_NOTIFY_VISUALIZATION = 29;
    /**
     * Full volume, set when playback starts or focus is regained; ducking lowers it to 0.2f.
     */
    private static final float AUDIO_FOCUS_VOLUME_NORMAL = 1.0f;
    /**
     * Focus states as set in this class: 0 none, 1 held, 2 ducked, 3 transient loss. Only
     * playback-thread code changes it.
     */
    private int audioFocusState;
    private final AudioManager audioManager;
    /**
     * Runs on the looper of the Handler passed in, so listener callbacks arrive on that thread and
     * not on the playback thread.
     */
    private final Handler eventHandler;
    /**
     * Copy-on-write, so the loops in handleMessage iterate over a snapshot: a listener may add or
     * remove listeners during a callback without a ConcurrentModificationException, and adding the
     * same listener twice keeps one entry.
     */
    private final Set<MediaPlayerController.Listener> listeners;
    private final Handler playbackHandler;
    private final PlaybackEnvironment environment;
    private final PlaybackEngine playbackEngine;
    /**
     * All engine commands are serialized on this thread's looper, one message at a time.
     */
    private final HandlerThread playbackThread = new HandlerThread("MediaPlayerController:Handler", 2);


    /**
     * Set only on a transient loss while the engine state is 1, so a later focus gain can resume
     * playback.
     */
    private boolean pausedByFocusLoss;
    /**
     * Opened by restorePlayer on the playback thread; the constructor waits on it.
     */
    private final ConditionVariable restoreCondition;
    private final PlaybackNotifier sessionNotifier;
    private final PowerManager.WakeLock wakeLock;
    private final WifiManager.WifiLock wifiLock;

    static {
        // Runs once at class load, before any constructor, so both JavaCPP properties are already
        // set when the factories below create the environment and engine.
        System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");
        System.setProperty("org.bytedeco.javacpp.maxbytes", "0");
    }

    /**
     * Must not run on the playback thread, which does not exist yet; the calling thread blocks
     * until the restore message has been handled.
     */
    MediaPlayerControllerImpl(Context context, Handler eventHandlerToUse) {
        // The thread is started first, because getLooper on a thread that was never started
        // returns null and the Handler below could not be built.
        this.playbackThread.start();
        this.playbackHandler = new Handler(playbackThread.getLooper(), this);
        this.eventHandler = new Handler(eventHandlerToUse.getLooper(), this);
        this.listeners = new CopyOnWriteArraySet<>();
        this.restoreCondition = new ConditionVariable();
        Context contextToUse = context.getApplicationContext();
        this.audioManager = (AudioManager) contextToUse.getSystemService(Context.AUDIO_SERVICE);
        this.audioFocusState = 0;
        this.pausedByFocusLoss = false;
        this.sessionNotifier = new PlaybackNotifier(contextToUse, this.playbackHandler, this);
        PowerManager powerManager = (PowerManager) contextToUse.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AppleMusicPlayback");
        // Not reference counted, so one release frees the lock however many times it was acquired;
        // acquireWakeLocks also checks isHeld before acquiring.
        this.wakeLock.setReferenceCounted(false);
        WifiManager wifiManager = (WifiManager) contextToUse.getSystemService(Context.WIFI_SERVICE);
        this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AppleMusicPlayback");
        this.wifiLock.setReferenceCounted(false);
        this.environment = EnvironmentFactory.create(contextToUse);
        this.playbackEngine = PlaybackEngineFactory.create(this.environment, this.playbackHandler);
        // The controller is registered before the restore message is queued, so events raised
        // while restoring already reach this listener.
        this.playbackEngine.addListener(this);
        this.playbackEngine.addListener(new PlaybackReporter(this.environment));
        // The saved queue is restored on the playback thread while the creating thread waits.
        this.playbackHandler.sendEmptyMessage(18);
        this.restoreCondition.block();
    }

    @Override
    public void prepare(PlaybackQueueItemProvider itemProvider) {
        // Prepares without starting playback.
        prepare(itemProvider, false);
    }

    @Override
    public void prepare(PlaybackQueueItemProvider itemProvider, boolean playWhenReady) {
        // Uses insert position 1 when the caller gives none.
        prepare(itemProvider, 1, playWhenReady);
    }

    @Override
    public void prepare(PlaybackQueueItemProvider itemProvider, int insertPosition, boolean playWhenReady) {
        // A null provider is dropped here and never reaches the playback thread.
        if (itemProvider == null) {
            return;
        }
        // arg1 carries the play flag as 1 or 0 and arg2 the insert position; case 1 in
        // handleMessage unpacks them in that order.
        this.playbackHandler.obtainMessage(1, playWhenReady ? 1 : 0, insertPosition, itemProvider).sendToTarget();
    }

    @Override
    public void play() {
        this.playbackHandler.sendEmptyMessage(2);
    }

    @Override
    public void pause() {
        this.playbackHandler.sendEmptyMessage(3);
    }

    @Override
    public void stop() {
        this.playbackHandler.sendEmptyMessage(8);
    }

    @Override
    public void seekToPosition(long positionMs) {
        // A long does not fit the int arg fields, so MessageHelper stores it in the message and
        // case 12 reads it back with getLong.
        MessageHelper.putLong(this.playbackHandler.obtainMessage(12), positionMs).sendToTarget();
    }

    @Override
    public void skipToPreviousItem() {
        // Previous and next both become message 4 with an offset of -1 or +1 in arg1, which
        // skipByOffset passes to the engine's skipBy.
        this.playbackHandler.obtainMessage(4, -1, 0).sendToTarget();
    }

    @Override
    public void skipToNextItem() {
        this.playbackHandler.obtainMessage(4, 1, 0).sendToTarget();
    }

    @Override
    public void skipToQueueItemWithId(long queueItemId) {
        MessageHelper.putLong(this.playbackHandler.obtainMessage(5), queueItemId).sendToTarget();
    }

    @Override
    public void addQueueItems(PlaybackQueueItemProvider itemProvider, int insertPosition) {
        if (itemProvider == null) {
            return;
        }
        this.playbackHandler.obtainMessage(13, insertPosition, 0, itemProvider).sendToTarget();
    }

    @Override
    public void removeQueueItemWithId(long queueItemId) {
        MessageHelper.putLong(this.playbackHandler.obtainMessage(14), queueItemId).sendToTarget();
    }

    @Override
    public void moveQueueItemWithId(long queueItemId, long placeholderCorrelationId, int placeholderIndex) {
        // The queue item id travels through MessageHelper, and the correlation id and index travel
        // as a Pair in obj, which case 15 unpacks.
        Message message = this.playbackHandler.obtainMessage(15);
        MessageHelper.putLong(message, queueItemId);
        message.obj = Pair.create(placeholderCorrelationId, placeholderIndex);
        message.sendToTarget();
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        this.playbackHandler.obtainMessage(6, repeatMode, 0).sendToTarget();
    }

    @Override
    public void setShuffleMode(int shuffleMode) {
        this.playbackHandler.obtainMessage(7, shuffleMode, 0).sendToTarget();
    }

    @Override
    public int getPlaybackState() {
        // Queries like this call the engine on the caller's thread without going through the
        // queue, so a command sent just before may not be reflected yet: right after play(), the
        // state can still be the old one until message 2 has run.
        return this.playbackEngine.getPlaybackState();
    }

    @Override
    public long getCurrentPosition() {
        // A value of -1 from the engine is returned unchanged.
        long position = this.playbackEngine.getCurrentPosition();
        if (position == -1L) {
            return -1L;
        }
        return position;
    }

    @Override
    public long getBufferedPosition() {
        long bufferedPosition = this.playbackEngine.getBufferedPosition();
        if (bufferedPosition == -1L) {
            return -1L;
        }
        return bufferedPosition;
    }

    @Override
    public long getDuration() {
        long duration = this.playbackEngine.getDuration();
        if (duration == -1L) {
            return -1L;
        }
        return duration;
    }

    @Override
    public PlayerQueueItem getCurrentItem() {
        return this.playbackEngine.getCurrentItem();
    }

    @Override
    public String getCurrentContainerStoreId() {
        return this.playbackEngine.getCurrentContainerStoreId();
    }

    @Override
    public int getCurrentContainerType() {
        return this.playbackEngine.getCurrentContainerType();
    }

    @Override
    public int getCurrentContainerIndex() {
        return this.playbackEngine.getCurrentContainerIndex();
    }

    @Override
    public int getPlaybackQueueIndex() {
        return this.playbackEngine.getPlaybackQueueIndex();
    }

    @Override
    public int getPlaybackQueueItemCount() {
        return this.playbackEngine.getPlaybackQueueItemCount();
    }

    @Override
    public List<PlayerQueueItem> getQueueItems() {
        return this.playbackEngine.getQueueItems();
    }

    @Override
    public boolean isBuffering() {
        return this.playbackEngine.isBuffering();
    }

    @Override
    public float getPlaybackRate() {
        return this.playbackEngine.getPlaybackRate();
    }

    @Override
    public boolean isLiveStream() {
        return this.playbackEngine.isLiveStream();
    }

    @Override
    public int getRepeatMode() {
        return this.playbackEngine.getRepeatMode();
    }

    @Override
    public int getShuffleMode() {
        return this.playbackEngine.getShuffleMode();
    }

    @Override
    public boolean canSkipToNextItem() {
        // The engine returns -1 when there is no next index, which reads as false here.
        return this.playbackEngine.getNextItemIndex() != -1;
    }

    @Override
    public boolean canSkipToPreviousItem() {
        return this.playbackEngine.getPreviousItemIndex() != -1;
    }

    @Override
    public boolean canSkipToQueueItem() {
        return this.playbackEngine.canSkipToQueueItem();
    }

    @Override
    public boolean canSeek() {
        return this.playbackEngine.canSeek();
    }

    @Override
    public boolean canSetRepeatMode() {
        return this.playbackEngine.canSetRepeatMode();
    }

    @Override
    public boolean canSetShuffleMode() {
        return this.playbackEngine.canSetShuffleMode();
    }

    @Override
    public boolean canAppendToPlaybackQueue() {
        // Append and prepend both ask canAddQueueItems, with codes 2 and 3 respectively.
        return this.playbackEngine.canAddQueueItems(2);
    }

    @Override
    public boolean canPrependToPlaybackQueue() {
        return this.playbackEngine.canAddQueueItems(3);
    }

    @Override
    public boolean canEditPlaybackQueue() {
        return this.playbackEngine.canEditPlaybackQueue();
    }

    @Override
    public void addListener(MediaPlayerController.Listener listener) {
        // Null listeners are ignored on both add and remove.
        if (listener == null) {
            return;
        }
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(MediaPlayerController.Listener listener) {
        if (listener == null) {
            return;
        }
        this.listeners.remove(listener);
    }

    @Override
    public void release() {
        // Message 9 ends with quitting the playback thread; after that, the Looper drops pending
        // messages and new sends to playbackHandler are not delivered.
        this.playbackHandler.sendEmptyMessage(9);
    }

    @Override
    public void onPlaybackStateChanged(PlaybackEngine playbackEngine, int oldState, int newState) {
        // Engine state 0 gives up focus, the locks and the notifier session, as stopInternal does,
        // before the state change is posted to listeners.
        if (newState == 0) {
            releaseAudioResources();
        }
        this.eventHandler.obtainMessage(ACTION_NOTIFY_PLAYBACK_STATE_CHANGE, oldState, newState).sendToTarget();
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackEngine playbackEngine) {
        this.eventHandler.obtainMessage(ACTION_NOTIFY_PLAYBACK_STATE_UPDATE).sendToTarget();
    }

    @Override
    public void onBufferingStateChanged(PlaybackEngine playbackEngine, boolean isBuffering) {
        this.eventHandler.obtainMessage(ACTION_NOTIFY_BUFFERING_STATE_CHANGE, isBuffering ? 1 : 0, 0).sendToTarget();
    }

    @Override
    public void onPlaybackIndexChanged(PlaybackEngine playbackEngine, int oldIndex, int newIndex) {
        // Both items are looked up when the engine reports the change, so listeners receive the
        // items as they were at that moment.
        Pair queueItems = Pair.create(playbackEngine.getQueueItemAt(oldIndex), playbackEngine.getQueueItemAt(newIndex));
        this.eventHandler.obtainMessage(ACTION_NOTIFY_PLAYBACK_INDEX_CHANGE, queueItems).sendToTarget();
    }

    /**
     * Queue change details are not forwarded to listeners.
     */
    @Override
    public void onQueueChanges(PlaybackEngine playbackEngine, List<QueueChangeInfo> list) {
    }

    @Override
    public void onMetadataUpdated(PlaybackEngine playbackEngine, PlayerQueueItem queueItem) {
        this.eventHandler.obtainMessage(ACTION_NOTIFY_TIMED_META_DATA, queueItem).sendToTarget();
    }

    @Override
    public void onPlaybackSettingsAvailable(PlaybackEngine playbackEngine, Set<PlaybackSettings> playbackSettings) {
        this.eventHandler.obtainMessage(ACTION_NOTIFY_UI_SETTINGS, playbackSettings).sendToTarget();
    }

    @Override
    public void onPlaybackQueueChanged(PlaybackEngine playbackEngine, List<PlayerQueueItem> list) {
        this.eventHandler.obtainMessage(ACTION_NOTIFY_PLAYBACK_QUEUE_CHANGED, list).sendToTarget();
    }

    @Override
    public void onPlaybackQueueItemsAdded(PlaybackEngine playbackEngine, int insertPosition, int itemCount, int insertReason) {
        // arg1 holds the insert position, arg2 the item count, and obj the boxed insert reason.
        this.eventHandler.obtainMessage(ACTION_NOTIFY_PLAYBACK_QUEUE_ITEMS_ADDED, insertPosition, itemCount, insertReason).sendToTarget();
    }

    @Override
    public void onItemEnded(PlaybackEngine playbackEngine, PlayerQueueItem previousItem, long timeElapsedMs) {
        // The ended item goes in obj and the elapsed milliseconds go through MessageHelper, which
        // case 28 reads back.
        Message message = this.eventHandler.obtainMessage(ACTION_NOTIFY_ITEM_ENDED, previousItem);
        MessageHelper.putLong(message, timeElapsedMs);
        message.sendToTarget();
    }

    @Override
    public void onPlaybackError(PlaybackEngine playbackEngine, MediaPlayerException error) {
        this.eventHandler.obtainMessage(ACTION_NOTIFY_PLAYBACK_ERROR, error).sendToTarget();
    }

    @Override
    public void onRepeatModeChanged(PlaybackEngine playbackEngine, int repeatMode) {
        this.eventHandler.obtainMessage(ACTION_NOTIFY_PLAYBACK_REPEAT_MODE_CHANGE, repeatMode, 0).sendToTarget();
    }

    @Override
    public void onShuffleModeChanged(PlaybackEngine playbackEngine, int shuffleMode) {
        this.eventHandler.obtainMessage(ACTION_NOTIFY_PLAYBACK_SHUFFLE_MODE_CHANGE, shuffleMode, 0).sendToTarget();
    }

    @Override
    public void onVisualizationSizeChanged(PlaybackEngine playbackEngine, int oldWidth, int oldHeight, float aspectRatio) {
        this.eventHandler.obtainMessage(ACTION_NOTIFY_VISUALIZATION, oldWidth, oldHeight, aspectRatio).sendToTarget();
    }

    /**
     * Progress updates from the engine are not forwarded.
     */
    @Override
    public void onPlaybackProgress(PlaybackEngine playbackEngine, long first, long second) {
    }

    @Override
    public void onBufferingProgress(PlaybackEngine playbackEngine, long first, long second) {
    }

    // AudioManager.OnAudioFocusChangeListener
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are re-posted so that audioFocusState and pausedByFocusLoss are only
        // changed on the playback thread, in order with the queued commands.
        this.playbackHandler.obtainMessage(10, focusChange, 0).sendToTarget();
    }

    // Handler.Callback
    @Override
    public boolean handleMessage(Message msg) {
        String logMessage = "handleMessage() msgType: " + msg.what;
        try {
            // Codes up to 18 and from 33 arrive through playbackHandler; codes 19–32 arrive
            // through eventHandler. An unknown code returns false so the Handler falls back to its
            // own handling.
            switch (msg.what) {
                case 1:
                    prepareInternal((PlaybackQueueItemProvider) msg.obj, msg.arg2, msg.arg1 == 1);
                    return true;
                case 2:
                    playInternal();
                    return true;
                case 3:
                    pauseInternal();
                    return true;
                case 4:
                    skipByOffset(msg.arg1);
                    return true;
                case 5:
                    skipToQueueItemInternal(MessageHelper.getLong(msg));
                    return true;
                case 6:
                    setRepeatModeInternal(msg.arg1);
                    return true;
                case 7:
                    setShuffleModeInternal(msg.arg1);
                    return true;
                case 8:
                    stopInternal();
                    return true;
                case 9:
                    releaseInternal();
                    return true;
                case 10:
                    handleAudioFocusChange(msg.arg1);
                    return true;
                case 11:
                    // Stop unless the engine is currently playing
                    if (playbackEngine.getPlaybackState() != 1
                    ) {
                        stopInternal();
                    }
                    return true;
                case 12:
                    seekInternal(MessageHelper.getLong(msg));
                    return true;
                case 13:
                    addQueueItemsInternal((PlaybackQueueItemProvider) msg.obj, msg.arg1);
                    return true;
                case 14:
                    removeQueueItemInternal(MessageHelper.getLong(msg));
                    return true;
                case 15:
                    // obj holds the placeholder correlation id and index packed by
                    // moveQueueItemWithId.
                    Pair<Long, Integer> placeholderData = (Pair) msg.obj;
                    moveQueueItemInternal(MessageHelper.getLong(msg), placeholderData.first, placeholderData.second);
                    return true;
                case 16:
                    setVideoSurface((Surface) msg.obj);
                    return true;
                case 17:
                    setPlaybackOption(msg.arg1);
                    return true;
                case 18:
                    restorePlayer();
                    return true;
                case ACTION_NOTIFY_PLAYBACK_STATE_CHANGE:
                    // Each notification case calls every listener in the snapshot in turn; a
                    // listener that throws stops the loop and leaves the rest uncalled.
                    for (MediaPlayerController.Listener listener : this.listeners) {
                        listener.onPlaybackStateChanged(this, msg.arg1, msg.arg2);
                    }
                    return true;
                case ACTION_NOTIFY_PLAYBACK_STATE_UPDATE:
                    for (MediaPlayerController.Listener listener : this.listeners) {
                        listener.onPlaybackStateUpdated(this);
                    }
                    return true;
                case ACTION_NOTIFY_BUFFERING_STATE_CHANGE:
                    for (MediaPlayerController.Listener listener : this.listeners) {
                        listener.onBufferingStateChanged(this, msg.arg1 == 1);
                    }
                    return true;
                case ACTION_NOTIFY_PLAYBACK_INDEX_CHANGE:
                    Pair<PlayerQueueItem, PlayerQueueItem> queueItems = (Pair) msg.obj;
                    for (MediaPlayerController.Listener listener : this.listeners) {
                        listener.onCurrentItemChanged(this, queueItems.first, queueItems.second);
                    }
                    return true;
                case ACTION_NOTIFY_PLAYBACK_QUEUE_CHANGED:
                    List<PlayerQueueItem> list = (List) msg.obj;
                    for (MediaPlayerController.Listener listener : this.listeners) {
                        listener.onPlaybackQueueChanged(this, list);
                    }
                    return true;
                case ACTION_NOTIFY_PLAYBACK_QUEUE_ITEMS_ADDED:
                    for (MediaPlayerController.Listener listener : this.listeners) {
                        // The boxed value from obj is passed first, followed by arg1 and arg2.
                        listener.onPlaybackQueueItemsAdded(this, (Integer) msg.obj, msg.arg1, msg.arg2);
                    }
                    return true;
                case ACTION_NOTIFY_PLAYBACK_REPEAT_MODE_CHANGE:
                    for (MediaPlayerController.Listener listener : this.listeners) {
                        listener.onPlaybackRepeatModeChanged(this, msg.arg1);
                    }
                    return true;
                case ACTION_NOTIFY_PLAYBACK_SHUFFLE_MODE_CHANGE:
                    for (MediaPlayerController.Listener listener : this.listeners) {
                        listener.onPlaybackShuffleModeChanged(this, msg.arg1);
                    }
                    return true;
                case ACTION_NOTIFY_TIMED_META_DATA:
                    for (MediaPlayerController.Listener listener : this.listeners) {
                        listener.onMetadataUpdated(this, (PlayerQueueItem) msg.obj);
                    }
                    return true;
                case ACTION_NOTIFY_ITEM_ENDED:
                    for (MediaPlayerController.Listener listener : this.listeners) {
                        listener.onItemEnded(this, (PlayerQueueItem) msg.obj, MessageHelper.getLong(msg));
                    }
                    return true;
                case ACTION_NOTIFY_VISUALIZATION:
                    // Listeners get no visualization callback; only the payload is unboxed
                    for (MediaPlayerController.Listener listener : this.listeners) {
                        ((Float) msg.obj).floatValue();
                    }
                    return true;
                case ACTION_NOTIFY_UI_SETTINGS:
                    // Listeners get no user interface settings callback
                    return true;
                case ACTION_NOTIFY_PLAYBACK_ERROR:
                    MediaPlayerException error = (MediaPlayerException) msg.obj;
                    for (MediaPlayerController.Listener listener : this.listeners) {
                        listener.onPlaybackError(this, error);
                    }
                    return true;
                case ACTION_NOTIFY_PLAYER_STATE_RESTORED:
                    for (MediaPlayerController.Listener listener : this.listeners) {
                        listener.onPlayerStateRestored(this);
                    }
                    return true;
                case 33:
                    Pair pair = (Pair) msg.obj;
                    // A null Pair is ignored; otherwise obj holds the callback and the Handler it
                    // is delivered on.
                    if (pair != null) {
                        setEventCallback((EventCallback) pair.first, (Handler) pair.second);
                    }
                    return true;
                case 34:
                    applyPlaybackSettings((PlaybackSettings) msg.obj);
                    return true;
                case 35:
                    // Commands of this kind go to the engine without any focus or lock handling.
                    playbackEngine.performCommand((PlaybackCommand) msg.obj);
                    return true;
                default:
                    return false;
            }
        } finally {
            String logMessage3 = "handleMessage() COMPLETE msgType: " + msg.what;
        }
    }

    /**
     * Runs as message 18 while the constructor waits on restoreCondition.
     */
    private void restorePlayer() {
        this.playbackEngine.restoreState();
        // Listeners hear about the restore later, on the event looper, so any listener added
        // before that message is handled receives it.
        this.eventHandler.obtainMessage(ACTION_NOTIFY_PLAYER_STATE_RESTORED).sendToTarget();
        // Opened last so the constructor cannot return before the engine state is restored; if
        // restoreState throws, this line is not reached and the constructing thread stays blocked
        // in block().
        this.restoreCondition.open();
    }

    private void prepareInternal(PlaybackQueueItemProvider itemProvider, int insertPosition, boolean playWhenReady) {
        boolean shouldPlay = false;
        // Focus is requested only when playWhenReady is true, because of the short-circuit.
        if (playWhenReady && requestAudioFocus()) {
            shouldPlay = true;
        }
        // With focus held, the notifier, the locks and full volume are set before the engine is
        // told to prepare and play.
        if (shouldPlay) {
            this.sessionNotifier.onPlaybackStarted();
            acquireWakeLocks();
            this.playbackEngine.setVolume(AUDIO_FOCUS_VOLUME_NORMAL);
            this.playbackEngine.prepare(itemProvider, insertPosition, true);
            return;
        }
        // Reached when playWhenReady is false or focus was denied, so a denied request still
        // prepares the queue, only without playing.
        this.playbackEngine.prepare(itemProvider, insertPosition, false);
    }

    private void playInternal() {
        // If focus is denied, nothing happens: the engine is not told to play and no listener is
        // told.
        if (requestAudioFocus()) {
            this.sessionNotifier.onPlaybackStarted();
            acquireWakeLocks();
            this.playbackEngine.setVolume(AUDIO_FOCUS_VOLUME_NORMAL);
            this.playbackEngine.play();
        }
    }

    private void pauseInternal() {
        // Pausing keeps audio focus but drops the notifier session and both locks; only
        // releaseAudioResources abandons focus.
        this.sessionNotifier.onPlaybackStopped();
        releaseWakeLocks();
        this.playbackEngine.pause();
    }

    private void stopInternal() {
        // Focus, notifier session and locks are released before the engine is told to stop.
        releaseAudioResources();
        this.playbackEngine.stop();
    }

    private void seekInternal(long positionMs) {
        this.playbackEngine.seekTo(positionMs);
    }

    private void skipByOffset(int offset) {
        this.playbackEngine.skipBy(offset);
    }

    private void skipToQueueItemInternal(long queueItemId) {
        this.playbackEngine.skipToQueueItem(queueItemId);
    }

    private void setRepeatModeInternal(int repeatMode) {
        this.playbackEngine.setRepeatMode(repeatMode);
    }

    private void setShuffleModeInternal(int shuffleMode) {
        this.playbackEngine.setShuffleMode(shuffleMode);
    }

    private void addQueueItemsInternal(PlaybackQueueItemProvider itemProvider, int insertPosition) {
        this.playbackEngine.addQueueItems(itemProvider, insertPosition);
    }

    private void removeQueueItemInternal(long queueItemId) {
        this.playbackEngine.removeQueueItem(queueItemId);
    }

    private void moveQueueItemInternal(long queueItemId, long placeholderCorrelationId, int placeholderIndex) {
        this.playbackEngine.moveQueueItem(queueItemId, placeholderCorrelationId, placeholderIndex);
    }

    private void setVideoSurface(Surface surface) {
        this.playbackEngine.setVideoSurface(surface);
    }

    private void setEventCallback(EventCallback callback, Handler handler) {
        this.playbackEngine.setEventCallback(callback, handler);
    }

    private void applyPlaybackSettings(PlaybackSettings settings) {
        this.playbackEngine.applyPlaybackSettings(settings);
    }

    private void setPlaybackOption(int option) {
        this.playbackEngine.setPlaybackOption(option);
    }

    private void releaseInternal() {
        releaseAudioResources();
        this.playbackEngine.release();
        // Quitting must come last, since the engine release above runs on this thread.
        this.playbackThread.quit();
    }

    private boolean requestAudioFocus() {
        // A new request is made in every state except 1, including ducked (2) and transient loss
        // (3). Starting from 3, a grant sets the state to 1 and playback goes on; any other result
        // sets it to 0 and the caller skips playing.
        if (this.audioFocusState != 1) {
            int focusRequestResult;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 (Android 8.0) on, the request carries music attributes, and focus
                // callbacks are delivered through playbackHandler.
                AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setLegacyStreamType(AudioManager.STREAM_MUSIC).build()).setOnAudioFocusChangeListener(this, this.playbackHandler).build();
                focusRequestResult = this.audioManager.requestAudioFocus(focusRequest);
            } else {
                focusRequestResult = this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            this.audioFocusState = focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? 1 : 0;
        }
        return this.audioFocusState == 1;
    }

    private void abandonAudioFocus() {
        // The state goes back to 0 only when the system reports the abandon as granted; otherwise
        // it keeps its value.
        if (this.audioFocusState != 0 && this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            this.audioFocusState = 0;
        }
    }

    /**
     * Each lock is acquired only if not already held, so repeated play calls do not stack
     * acquisitions.
     */
    private void acquireWakeLocks() {
        if (!this.wifiLock.isHeld()) {
            this.wifiLock.acquire();
        }
        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
    }

    /**
     * Each lock is released only if held, so pausing twice does no harm.
     */
    private void releaseWakeLocks() {
        if (this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    /**
     * Called on the playback thread through message 10. Codes not listed, including
     * AUDIOFOCUS_NONE, leave all state unchanged.
     */
    private void handleAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking only lowers the volume; playback, locks and the notifier are left as
                // they are.
                this.audioFocusState = 2;
                this.playbackEngine.setVolume(0.2f);
                return;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                this.audioFocusState = 3;
                // Example: if the engine state is 1 when the transient loss comes in, the flag
                // becomes true and playback pauses; a later AUDIOFOCUS_GAIN clears the flag and
                // calls playInternal.
                this.pausedByFocusLoss = this.playbackEngine.getPlaybackState() == 1;
                pauseInternal();
                return;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss pauses but does not set pausedByFocusLoss, so regaining focus
                // later does not resume playback by itself.
                this.audioFocusState = 0;
                pauseInternal();
                return;
            case AudioManager.AUDIOFOCUS_NONE:
            default:
                return;
            case AudioManager.AUDIOFOCUS_GAIN:
                // With the state already set to 1, playInternal's requestAudioFocus returns true
                // without asking the system again. After ducking, only the volume goes back to
                // 1.0f, since the flag is false.
                this.audioFocusState = 1;
                this.playbackEngine.setVolume(AUDIO_FOCUS_VOLUME_NORMAL);
                if (this.pausedByFocusLoss) {
                    this.pausedByFocusLoss = false;
                    playInternal();
                    return;
                }
                return;
        }
    }

    /**
     * Shared by stop, release and engine state 0. Unlike pauseInternal, it also gives up audio
     * focus.
     */
    private void releaseAudioResources() {
        abandonAudioFocus();
        this.sessionNotifier.onPlaybackStopped();
        releaseWakeLocks();
    }
}
