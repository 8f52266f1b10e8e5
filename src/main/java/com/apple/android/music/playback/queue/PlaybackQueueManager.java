package com.apple.android.music.playback.queue;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.LongSparseArray;
import android.util.LruCache;
import android.util.Pair;
import android.util.SparseArray;

import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.environment.cache.AssetCache;
import com.apple.android.music.playback.environment.queuechange.QueueChangeInfo;
import com.apple.android.music.playback.environment.queuechange.listener.QueueChangeListener;
import com.apple.android.music.playback.model.CaptivePortalException;
import com.apple.android.music.playback.model.EmptyQueueException;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.model.QueueErrorException;
import com.apple.android.music.playback.queue.database.QueueDatabaseHelper;
import com.apple.android.music.playback.reporting.PlaybackReport;
import com.apple.android.music.playback.util.LocalFileValidator;
import com.apple.android.music.playback.util.MessageHelper;
import com.apple.android.music.playback.util.QueueIdList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Maintains the QueueItems of a {@link PlaybackQueue} from the items of its {@link PlaybackQueueItemProvider}s.
 */
public final class PlaybackQueueManager implements Handler.Callback, PlaybackEnvironment.PlaybackEnvironmentListener,
        QueueChangeListener, PlaybackQueueItemProvider.Listener, PlaybackQueue, ThreadFactory {
    private final ExecutorService executor;

    /**
     * The work handler. Used to serialize updates to the PlaybackQueue.
     * Runs on {@link #handlerThread}.
     */
    private final Handler handler;

    /**
     * The notification handler. Used to serialize sending messages to listeners.
     * Runs on the looper of the notification handler given to the constructor.
     */
    private final Handler notificationHandler;

    /**
     * The Provider Thread Handler. Used to serialize updates to the providers.
     * Runs on the looper of the provider handler given to the constructor.
     */
    private final Handler providerHandler;

    private final PlaybackEnvironment environment;
    private final QueueDatabaseHelper queueDatabaseHelper;
    private final HandlerThread handlerThread;
    private final Set<PlaybackQueue.Listener> queueListeners;
    /**
     * -1 means no queue has been stored or restored yet. addItems and onStateLoadCompleted check
     * for a negative value before handing out provider ids, and provider ids come from here and
     * must not repeat within one queue because they form the high half of every queue id.
     */
    private final AtomicInteger idGenerator;
    private final ConditionVariable stateLoadedCondition;
    private final AssetCache assetChecker;

    /* All fields below should be accessed from the playback queue synchronized block */
    private QueueIdList queueIds;

    /**
     * Providers restored from storage that have not yet finished preparing. When this empties, the
     * queue counts as initialized and stateLoadedCondition opens.
     */
    private List<PlaybackQueueItemProvider> preparingProviders;
    /**
     * Provider id mapped to (provider, requested insertion type) while the provider prepares. An
     * entry is consumed by onProviderPrepared or dropped by onProviderError.
     */
    private SparseArray<Pair<PlaybackQueueItemProvider, Integer>> pendingProviders;
    private SparseArray<PlaybackQueueItemProvider> providersById;

    /**
     * Old queue id mapped to the queue id that replaced it under insertion type 7.
     * findIndexOfQueueId uses it to follow an item across a replacement.
     */
    private LongSparseArray<Long> replacedQueueIds;
    private PlaybackQueueItemProvider softQueueProvider;
    private final QueueObserver queueObserver;

    private LruCache<Long, PlayerQueueItem> itemCache;
    /**
     * Null means stale: getUpcomingItems rebuilds it lazily. Holds at most 100 items, which is why
     * changes more than 100 positions past the current index leave it alone.
     */
    private List<PlayerQueueItem> upcomingItems;
    private int currentIndex;         // queue index current player item;
    private int repeatMode;
    private int shuffleMode;

    private static final int MSG_ADD_ITEMS = 1;
    private static final int MSG_REMOVE_ITEM = 2;
    private static final int MSG_MOVE_ITEM = 3;
    private static final int MSG_SET_REPEAT_MODE = 4;
    private static final int MSG_SET_SHUFFLE_MODE = 5;
    private static final int MSG_CHECK_PROVIDER = 6;
    private static final int MSG_APPEND_PROVIDER_ITEMS = 7;
    private static final int MSG_VALIDATE_INDEX = 8;
    private static final int MSG_RESTORE_QUEUE = 9;
    private static final int MSG_FILL_QUEUE_CACHE = 10;
    private static final int MSG_UPDATE_PLAYER_QUEUE = 11;
    private static final int MSG_HANDLE_QUEUE_CHANGE = 12;

    private static final int MESSAGE_NOTIFY_QUEUE_INITIALIZED = 13;
    private static final int MESSAGE_NOTIFY_QUEUE_CHANGED = 14;
    private static final int MESSAGE_NOTIFY_QUEUE_ADDED_ITEMS = 15;
    private static final int MESSAGE_NOTIFY_REPEATMODE_CHANGED = 16;
    private static final int MESSAGE_NOTIFY_SHUFFLEMODE_CHANGED = 17;
    private static final int MESSAGE_NOTIFY_QUEUE_RELOADED = 18;
    private static final int MESSAGE_NOTIFY_QUEUE_ITEM_LOADED = 19;
    private static final int MESSAGE_NOTIFY_QUEUE_PROVIDER_LOAD_ERROR = 20;
    private static final int MESSAGE_NOTIFY_QUEUE_ERROR = 21;

    private static final int MSG_STORE_QUEUE = 22;
    private static final int MSG_ADD_ITEMS_INTERNAL_FETCH = 23;

    /**
     * The given provider and notification handlers only lend their loopers. Messages on them are
     * dispatched to this class's handleMessage.
     */
    public PlaybackQueueManager(PlaybackEnvironment environment, AssetCache assetChecker,
            Handler providerHandler, Handler notificationHandler) {

        this.environment = environment;
        this.environment.addListener(this);
        this.assetChecker = assetChecker;
        queueDatabaseHelper = new QueueDatabaseHelper(environment);
        handlerThread = new HandlerThread("PlaybackQueueManager:Handler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        // Worker threads for provider preparation are named by newThread below.
        executor = Executors.newCachedThreadPool(this);
        this.providerHandler = new Handler(providerHandler.getLooper(), this);
        this.notificationHandler = new Handler(notificationHandler.getLooper(), this);
        queueListeners = new CopyOnWriteArraySet<>();
        idGenerator = new AtomicInteger(-1);
        stateLoadedCondition = new ConditionVariable();
        queueIds = new QueueIdList();
        providersById = new SparseArray<>();
        // Holds up to 256 items keyed by queue id.
        itemCache = new LruCache<>(256);
        upcomingItems = Collections.emptyList();
        currentIndex = -1;
        repeatMode = 0;
        shuffleMode = 0;
        queueObserver = new QueueObserver(environment, this);
        pendingProviders = new SparseArray<>();
        preparingProviders = new ArrayList<>();
        replacedQueueIds = new LongSparseArray<>(4);
    }

    @Override
    public void addItems(PlaybackQueueItemProvider provider, int insertionType) {
        // The first add after construction, before any restore, clears the stored queue and
        // starts ids at 0. Both messages go to the same handler, so the reset runs before the
        // fetch.
        int prevIdGenerator = idGenerator.get();
        if (prevIdGenerator < 0) {
            handler.obtainMessage(MSG_STORE_QUEUE).sendToTarget();
        }

        handler.obtainMessage(MSG_ADD_ITEMS_INTERNAL_FETCH, insertionType, 0, provider).sendToTarget();
    }

    @Override
    public void removeItem(long itemId) {
        Message msg = handler.obtainMessage(MSG_REMOVE_ITEM);
        MessageHelper.putLong(msg, itemId);
        msg.sendToTarget();
    }

    @Override
    public void moveItem(long from, long to, int insertBehaviour) {
        Message msg = handler.obtainMessage(MSG_MOVE_ITEM);
        MessageHelper.putLong(msg, from);
        msg.obj = Pair.create(to, insertBehaviour);
        msg.sendToTarget();
    }

    @Override
    public void setCurrentIndex(int index) {
        synchronized (this) {
            // Ignores indices outside the queue and the index already current.
            if (currentIndex != index && index >= 0 && index < queueIds.size()) {
                currentIndex = index;
                upcomingItems = null;
                handler.removeMessages(MSG_FILL_QUEUE_CACHE);
                handler.obtainMessage(MSG_FILL_QUEUE_CACHE).sendToTarget();
            }
        }
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        handler.obtainMessage(MSG_SET_REPEAT_MODE, repeatMode, 0).sendToTarget();
    }

    @Override
    public void setShuffleMode(int shuffleMode) {
        // a request that is still pending wins over this one
        if (handler.hasMessages(MSG_SET_SHUFFLE_MODE)) {
            return;
        }

        handler.obtainMessage(MSG_SET_SHUFFLE_MODE, shuffleMode, 0).sendToTarget();
    }

    @Override
    public void checkProvidersAt(int start, int count) {
        handler.obtainMessage(MSG_CHECK_PROVIDER, start, count).sendToTarget();
    }

    @Override
    public void reportPlaybackAt(PlaybackReport report, int index) {
        synchronized (this) {
            if (index < 0 || index >= queueIds.size()) {
                return;
            }

            long queueId = queueIds.get(index);
            int providerId = providerIdOf(queueId);
            int providerIndex = itemIndexOf(queueId);
            PlaybackQueueItemProvider provider = providersById.get(providerId);
            if (provider != null) {
                provider.reportPlayback(report, providerIndex);
            }
        }
    }

    @Override
    public int getCurrentIndex() {
        synchronized (this) {
            return currentIndex;
        }
    }

    @Override
    public int getFirstPlayableIndex() {
        synchronized (this) {
            return findValidIndex(0, queueIds.size());
        }
    }

    @Override
    public int getQueueSize() {
        synchronized (this) {
            return queueIds.size();
        }
    }

    @Override
    public PlayerQueueItem getItemAt(int index) {
        synchronized (this) {
            return getItemAtIndex(index, queueIds, providersById, itemCache);
        }
    }

    /**
     * Performs a blocking request for the QueueItem at the given index in the PlaybackQueue.
     *
     * @param index the index to retrieve the QueueItem.
     * @return the QueueItem at the given index or null if the index is invalid or the item is not available.
     */
    public PlayerQueueItem getItemAtIndex(int index, QueueIdList queueIds,
            SparseArray<PlaybackQueueItemProvider> providersById,
            LruCache<Long, PlayerQueueItem> itemCache) {
        // The queue structures are passed in so that setShuffleModeInternal can read from a queue
        // it has not yet installed. Returns null while the provider has no media item for that
        // index.
        if (index < 0 || index >= queueIds.size()) {
            return null;
        }

        long queueId = queueIds.get(index);
        PlayerQueueItem result = itemCache.get(queueId);
        if (result != null) {
            return result;
        }

        PlaybackQueueItemProvider provider = providersById.get(providerIdOf(queueId));
        int providerIndex = itemIndexOf(queueId);
        PlayerMediaItem mediaItem = provider.getMediaItem(providerIndex);
        if (mediaItem == null) {
            return null;
        } else {
            result = new QueueItem(mediaItem, queueId);
        }

        itemCache.put(queueId, result);

        return result;
    }

    @Override
    public long getQueueIdAt(int index) {
        synchronized (this) {
            if (index < 0 || index >= queueIds.size()) {
                return -1L;
            }

            return queueIds.get(index);
        }
    }

    @Override
    public String getProviderIdentifierAt(int index) {
        synchronized (this) {
            if (index < 0 || index >= queueIds.size()) {
                return null;
            }

            int providerId = providerIdOf(queueIds.get(index));
            PlaybackQueueItemProvider provider = providersById.get(providerId);

            return (provider != null ? provider.getIdentifier() : null);
        }
    }

    @Override
    public int getProviderTypeAt(int index) {
        synchronized (this) {
            if (index < 0 || index >= queueIds.size()) {
                return 0;
            }

            int providerId = providerIdOf(queueIds.get(index));
            PlaybackQueueItemProvider provider = providersById.get(providerId);

            return (provider != null ? provider.getProviderType() : 0);
        }
    }

    @Override
    public int getProviderIndexAt(int index) {
        synchronized (this) {
            if (index < 0 || index >= queueIds.size()) {
                return -1;
            }

            return itemIndexOf(queueIds.get(index));
        }
    }

    /**
     * Performs a blocking request for the upcoming QueueItems in the PlaybackQueue starting from the current index.
     *
     * @return the upcomingItems for the PlaybackQueue or an empty list if the queue is empty.
     */
    @Override
    public List<PlayerQueueItem> getUpcomingItems() {
        synchronized (this) {
            if (upcomingItems == null) {
                refreshUpcomingItems();
            }
            return upcomingItems;
        }
    }

    @Override
    public int getIndexOfQueueId(long queueId) {
        synchronized (this) {
            return queueIds.indexOf(queueId);
        }
    }

    /**
     * Returns the index with the specified queueId. If a QueueItem with the specified queueId is not currently in the
     * PlaybackQueue but was once replaced by another QueueItem in the PlayerQueue this will report back with the index
     * value of the QueueItem that replaced it.
     *
     * @param queueId The specified queueId of the item to find the index of in the current queue.
     * @return The index of the QueueItem that matches the queueId or -1 if not found in the PlaybackQueue.
     */
    @Override
    public int findIndexOfQueueId(long queueId) {
        synchronized (this) {
            // A replaced id is resolved to the index of its replacement.
            Long replacedQueueId = replacedQueueIds.get(queueId);
            if (replacedQueueId != null) {
                return getIndexOfQueueId(replacedQueueId);
            } else {
                return getIndexOfQueueId(queueId);
            }
        }
    }

    @Override
    public int getRepeatMode() {
        synchronized (this) {
            // A dynamic soft queue provider forces repeat mode 0 whatever was set.
            if (softQueueProvider != null && softQueueProvider.isDynamic()) {
                return 0;
            }

            return repeatMode;
        }
    }

    @Override
    public int getShuffleMode() {
        synchronized (this) {
            // A dynamic soft queue provider forces shuffle mode 0. While the soft queue is active,
            // the provider's preferred shuffle mode wins over the stored one.
            if (softQueueProvider != null && softQueueProvider.isDynamic()) {
                return 0;
            }

            if (isSoftQueueActive() && (softQueueProvider.getPreferredShuffleMode() != 0)) {
                return softQueueProvider.getPreferredShuffleMode();
            }

            return shuffleMode;
        }
    }

    /**
     * Given the index of the current QueueItem in the PlaybackQueue this will return the index of the next
     * QueueItem in the PlaybackQueue that can be played. This will take into consideration any QueueItem that is not playable
     * by the PlaybackEngine due to content restrictions, permissions etc.
     *
     * @param currentIndex the index of the current QueueItem.
     * @return the next index to be played or -1 if there is no next index.
     */
    @Override
    public int getNextIndex(int currentIndex) {
        return findNextIndex(currentIndex, getRepeatMode());
    }

    /**
     * Given the index of the current QueueItem in the PlaybackQueue this will return the index of the previous
     * QueueItem in the PlaybackQueue that can be played. This will take into consideration any QueueItem that is not playable
     * by the PlaybackEngine due to content restrictions, permissions etc.
     *
     * @param currentIndex the index of the current QueueItem.
     * @return the previous index to be played or -1 if there is no previous index.
     */
    @Override
    public int getPreviousIndex(int currentIndex) {
        return findPreviousIndex(currentIndex, getRepeatMode());
    }

    /**
     * Adjusts the given index to the bounds of the PlaybackQueue. Without repeat mode the index is clamped to the
     * first or last index, otherwise it wraps around from the end to the beginning or from the beginning to the end.
     */
    @Override
    public int adjustIndex(int index) {
        synchronized (this) {
            int numQueueIds = queueIds.size();
            // The modulo wraps in both directions. For example, with size 5, -1 becomes 4 and 7
            // becomes 2. Without repeat they clamp to 0 and 4.
            if (index < 0) {
                return getRepeatMode() == 0 ? 0 : (index + numQueueIds) % numQueueIds;
            }

            if (index >= numQueueIds) {
                return getRepeatMode() == 0 ? numQueueIds - 1 : index % numQueueIds;
            }

            return index;
        }
    }

    @Override
    public int getNextPlaybackIndex(int index) {
        synchronized (this) {
            // Repeat mode 1 plays the same index again.
            if (getRepeatMode() == 1) {
                return index;
            }

            return getNextIndex(index);
        }
    }

    /**
     * Returns whether the given index is inside the PlaybackQueue and its item can be played.
     */
    @Override
    public boolean isPlayableIndex(int index) {
        synchronized (this) {
            return (index >= 0 && index < queueIds.size()) && isPlayableItem(getItemAt(index));
        }
    }

    @Override
    public boolean canSetRepeatMode() {
        return isSoftQueueActive() && !softQueueProvider.isDynamic();
    }

    @Override
    public boolean canSetShuffleMode() {
        return isSoftQueueActive() && !softQueueProvider.isDynamic();
    }

    @Override
    public boolean canInsert(int insertionType) {
        // Types 1, 5 and 6 are always accepted. Other types are accepted freely only while there
        // is no soft queue provider.
        if (insertionType != 1 &&
                insertionType != 5 &&
                insertionType != 6) {
            if (softQueueProvider == null) {
                return true;
            } else {
                // the soft queue provider decides which insertion types it accepts
                if (softQueueProvider.supportsInsertionType(insertionType)) {
                    if (insertionType == 2) {
                        // refused while the provider holds more than 50 items
                        if (softQueueProvider.getItemCount() > 50) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean canEditQueue() {
        // Editing needs a soft queue provider that is not dynamic.
        return (softQueueProvider == null) ? false : !softQueueProvider.isDynamic();
    }

    @Override
    public void addListener(PlaybackQueue.Listener listener) {
        queueListeners.add(listener);
    }

    @Override
    public void removeListener(PlaybackQueue.Listener listener) {
        queueListeners.remove(listener);
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return queueDatabaseHelper.getWritableDatabase();
    }

    @Override
    public void restoreState() {
        // Closed before the restore is posted, so an open() from a fast work thread is not undone.
        stateLoadedCondition.close();
        handler.obtainMessage(MSG_RESTORE_QUEUE).sendToTarget();
        // Waits at most 2000 ms for stateLoadedCondition to open. onStateLoadCompleted, resetState
        // and the completion of the last restored provider open it.
        stateLoadedCondition.block(2000);
    }

    @Override
    public void shutdown() {
        // Pending work is dropped before the work thread quits. Providers are then released with
        // false, and the database is closed.
        handler.removeCallbacksAndMessages(null);
        notificationHandler.removeCallbacksAndMessages(null);
        providerHandler.removeCallbacksAndMessages(null);

        handlerThread.quitSafely();

        synchronized (this) {
            int numProviders = providersById.size();
            for (int idx = 0; idx < numProviders; idx++) {
                PlaybackQueueItemProvider provider = providersById.valueAt(idx);
                provider.release(false);
            }
        }

        queueDatabaseHelper.close();

        environment.removeListener(this);
    }

    /**
     * Called by providers (from the provider handler) that are trying to prepare for use in the queue. This will
     * coordinate whether to complete adding the provider to the queue or to remove the provider all together.
     *
     * @param provider the prepared provider.
     */
    @Override
    public void onProviderPrepared(PlaybackQueueItemProvider provider) {
        synchronized (this) {
            // A pending entry means the provider was requested through addItems. Its stored
            // insertion type is forwarded to addItemsInternal on the provider looper.
            Pair<PlaybackQueueItemProvider, Integer> insertionInfo = pendingProviders.get(provider.getId());
            if (insertionInfo != null) {
                pendingProviders.remove(provider.getId());
                // signal to add provider
                providerHandler.obtainMessage(MSG_ADD_ITEMS, insertionInfo.second, 0, insertionInfo.first)
                        .sendToTarget();
            } else {
                // A provider that is neither pending nor restoring is released. This covers
                // providers whose pending entry was cleared when a later type-1 insertion arrived
                // in prepareProvider.
                if (preparingProviders.contains(provider)) {
                    // restoring state provider prepared.
                    preparingProviders.remove(provider);
                    if (preparingProviders.isEmpty()) {
                        // all providers are prepared.
                        // reset the upcomingItems
                        upcomingItems = null;
                        notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_INITIALIZED, 1,
                                0).sendToTarget();

                        // update queue info
                        notificationHandler.obtainMessage(MESSAGE_NOTIFY_SHUFFLEMODE_CHANGED, getShuffleMode(), 0)
                                .sendToTarget();
                        notificationHandler.obtainMessage(MESSAGE_NOTIFY_REPEATMODE_CHANGED, getRepeatMode(), 0)
                                .sendToTarget();

                        stateLoadedCondition.open();
                    }
                } else {
                    provider.release(true);
                }
            }
        }
    }

    /**
     * Called by providers (from the provider handler) if the provider received an error.
     *
     * @param provider the failed provider.
     * @param result   the error.
     */
    @Override
    public void onProviderError(PlaybackQueueItemProvider provider, IOException result) {
        // A failed provider is removed from both pending and restoring sets, released, and
        // reported to listeners. If it was the last restoring provider, initialization still
        // completes.
        synchronized (this) {
            pendingProviders.remove(provider.getId());
            if (preparingProviders.contains(provider)) {
                preparingProviders.remove(provider);
                if (preparingProviders.isEmpty()) {
                    // all providers are prepared.
                    // reset the upcomingItems
                    upcomingItems = null;
                    notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_INITIALIZED, 1, 0)
                            .sendToTarget();

                    // update queue info
                    notificationHandler.obtainMessage(MESSAGE_NOTIFY_SHUFFLEMODE_CHANGED, getShuffleMode(), 0)
                            .sendToTarget();
                    notificationHandler.obtainMessage(MESSAGE_NOTIFY_REPEATMODE_CHANGED, getRepeatMode(), 0)
                            .sendToTarget();

                    stateLoadedCondition.open();
                }
            }
        }

        provider.release(true);
        notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_PROVIDER_LOAD_ERROR, Pair.create(provider, result))
                .sendToTarget();
    }

    /**
     * Called when a dynamic queue changes its state and needs its ID content refreshed. This
     * will asynchronously reload the soft queues list of IDs.
     *
     * @param provider the provider whose items changed.
     */
    @Override
    public void onProviderNeedsItemsRefreshed(PlaybackQueueItemProvider provider) {
        // Only the dynamic provider that currently owns the soft queue may grow the queue.
        if (provider.isDynamic() && provider == softQueueProvider) {
            providerHandler.obtainMessage(MSG_APPEND_PROVIDER_ITEMS, provider).sendToTarget();
        }
    }

    /**
     * Called by a provider when an item that is part of the provider has been retrieved
     * and is now available to be seen.
     *
     * @param provider the provider of the item.
     */
    @Override
    public void onProviderItemAvailable(PlaybackQueueItemProvider provider, int providerIndex) {
        synchronized (this) {
            // Only items still in the queue are cached and announced. The cached QueueItem
            // replaces any earlier one for the same queue id.
            long queueId = makeQueueId(provider.getId(), providerIndex);

            int queueIndex = queueIds.indexOf(queueId);

            if (queueIndex != -1) {
                PlayerMediaItem mediaItem = provider.getMediaItem(providerIndex);
                if (mediaItem != null) {
                    QueueItem queueItem = new QueueItem(mediaItem, queueId);
                    itemCache.put(queueId, queueItem);
                    notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_ITEM_LOADED, queueItem).sendToTarget();
                }
            }
        }
    }

    @Override
    public void onUserQueueChanged(List<QueueChangeInfo> result) {
        synchronized (this) {
            // The current item's provider id and index are captured now, because the queue may
            // change before the work handler runs. Without a current item there is nothing to do.
            if (currentIndex < 0 || currentIndex >= queueIds.size()) {
                return;
            }
            long queueId = queueIds.get(currentIndex);
            int providerId = providerIdOf(queueId);
            int providerIndex = itemIndexOf(queueId);

            handler.obtainMessage(MSG_HANDLE_QUEUE_CHANGE, providerId, providerIndex, result).sendToTarget();
        }
    }

    @Override
    public void onPlayabilityChanged() {
        handler.obtainMessage(MSG_VALIDATE_INDEX).sendToTarget();
    }

    /**
     * Shared by three handlers. MSG_* requests run on the work thread, MSG_ADD_ITEMS on the
     * provider looper, and MESSAGE_NOTIFY_* on the notification looper. All the what values must
     * stay distinct.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Clears the stored queue and restarts provider ids at 0.
            case MSG_STORE_QUEUE:
                queueDatabaseHelper.reset();
                idGenerator.set(0);
                break;
            case MSG_ADD_ITEMS_INTERNAL_FETCH:
                prepareProvider((PlaybackQueueItemProvider) msg.obj, msg.arg1);
                break;
            case MSG_ADD_ITEMS:
                addItemsInternal((PlaybackQueueItemProvider) msg.obj, msg.arg1);
                break;
            case MSG_REMOVE_ITEM:
                removeItemInternal(MessageHelper.getLong(msg));
                break;
            case MSG_MOVE_ITEM:
                Pair<Long, Integer> insertionInfo = (Pair<Long, Integer>) msg.obj;
                moveItemInternal(MessageHelper.getLong(msg), insertionInfo.first, insertionInfo.second);
                break;
            case MSG_APPEND_PROVIDER_ITEMS:
                appendProviderItems((PlaybackQueueItemProvider) msg.obj);
                break;
            case MSG_VALIDATE_INDEX:
                validateIndex();
                break;
            case MSG_CHECK_PROVIDER:
                checkProviderAt(msg.arg1, msg.arg2);
                break;
            case MSG_SET_REPEAT_MODE:
                setRepeatModeInternal(msg.arg1);
                break;
            case MSG_SET_SHUFFLE_MODE:
                setShuffleModeInternal(msg.arg1);
                break;
            case MSG_RESTORE_QUEUE:
                restoreQueue();
                break;
            case MSG_FILL_QUEUE_CACHE:
                notifyQueuePropertiesChanged();
                break;
            case MSG_UPDATE_PLAYER_QUEUE:
                notifyQueueItemsChanged();
                break;
            case MSG_HANDLE_QUEUE_CHANGE:
                handleQueueChanged(msg.arg1, msg.arg2, (List<QueueChangeInfo>) msg.obj);
                break;

            case MESSAGE_NOTIFY_QUEUE_INITIALIZED:
                for (PlaybackQueue.Listener listener : queueListeners) {
                    listener.onQueueInitialized(this, msg.arg1);
                }
                break;
            case MESSAGE_NOTIFY_QUEUE_CHANGED:
                for (PlaybackQueue.Listener listener : queueListeners) {
                    listener.onQueueChanged(this, msg.arg1);
                }
                break;
            case MESSAGE_NOTIFY_QUEUE_ITEM_LOADED:
                for (PlaybackQueue.Listener listener : queueListeners) {
                    listener.onItemLoaded(this, (PlayerQueueItem) msg.obj);
                }
                break;
            case MESSAGE_NOTIFY_QUEUE_ADDED_ITEMS:
                for (PlaybackQueue.Listener listener : queueListeners) {
                    listener.onItemsAdded(this, (int) msg.obj, msg.arg1, msg.arg2);
                }
                break;
            case MESSAGE_NOTIFY_REPEATMODE_CHANGED:
                for (PlaybackQueue.Listener listener : queueListeners) {
                    listener.onRepeatModeChanged(this, msg.arg1);
                }
                break;
            case MESSAGE_NOTIFY_QUEUE_RELOADED:
                for (PlaybackQueue.Listener listener : queueListeners) {
                    listener.onQueueReloaded(this);
                }
                break;
            case MESSAGE_NOTIFY_SHUFFLEMODE_CHANGED:
                for (PlaybackQueue.Listener listener : queueListeners) {
                    listener.onShuffleModeChanged(this, msg.arg1);
                }
                break;
            case MESSAGE_NOTIFY_QUEUE_PROVIDER_LOAD_ERROR: {
                Pair<PlaybackQueueItemProvider, Exception> result = (Pair<PlaybackQueueItemProvider, Exception>)
                        msg.obj;
                for (PlaybackQueue.Listener listener : queueListeners) {
                    listener.onProviderLoadError(this, result.first, result.second);
                }
            }
            break;
            case MESSAGE_NOTIFY_QUEUE_ERROR: {
                Exception result = (Exception) msg.obj;
                for (PlaybackQueue.Listener listener : queueListeners) {
                    listener.onQueueError(this, result);
                }
            }
            break;

            default:
                return false;
        }
        return true;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "PlaybackQueueManager:Executor");
    }

    /**
     * Must read the fields in the same order writeQueueProperties writes them: index, repeat mode,
     * shuffle mode.
     */
    void readQueueProperties(ObjectInputStream ois) throws IOException {
        int playbackIndex = ois.readInt();
        int repeatMode = ois.readInt();
        int shuffleMode = ois.readInt();

        synchronized (this) {
            this.currentIndex = playbackIndex;
            this.repeatMode = repeatMode;
            this.shuffleMode = shuffleMode;
        }
    }

    /**
     * Must mirror writeQueueItems: item count and ids, provider count and providers, soft queue
     * provider id, id generator. The new state is installed in one locked step.
     */
    void readQueueItems(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // read the queue.
        int itemCount = ois.readInt();
        QueueIdList queueIds = new QueueIdList(itemCount);

        for (int idx = 0; idx < itemCount; idx++) {
            long queueId = ois.readLong();
            queueIds.add(queueId);
        }

        // read the providers.
        int providerCount = ois.readInt();
        SparseArray<PlaybackQueueItemProvider> providersById = new SparseArray<>(providerCount);
        for (int idx = 0; idx < providerCount; idx++) {
            PlaybackQueueItemProvider provider = (PlaybackQueueItemProvider) ois.readObject();
            providersById.put(provider.getId(), provider);
        }

        // read the soft queue id.
        int softQueueProviderId = ois.readInt();
        int idGenerator = ois.readInt();

        synchronized (this) {
            this.queueIds = queueIds;
            this.providersById = providersById;
            softQueueProvider = providersById.get(softQueueProviderId);
            this.idGenerator.set(idGenerator);
        }
    }

    void writeQueueProperties(ObjectOutputStream out) throws IOException {
        synchronized (this) {
            out.writeInt(currentIndex);
            out.writeInt(repeatMode);
            out.writeInt(shuffleMode);
        }
    }

    /**
     * Field order must match readQueueItems.
     */
    void writeQueueItems(ObjectOutputStream out) throws IOException {
        synchronized (this) {
            // write the queue.
            int itemCount = queueIds.size();
            out.writeInt(itemCount);
            for (int idx = 0; idx < itemCount; idx++) {
                out.writeLong(queueIds.get(idx));
            }
            int providerCount = providersById.size();
            out.writeInt(providerCount);
            for (int idx = 0; idx < providerCount; idx++) {
                out.writeObject(providersById.valueAt(idx));
            }
            out.writeInt(softQueueProvider.getId());
            out.writeInt(idGenerator.get());
        }
    }

    /**
     * Every restored provider is prepared again and tracked in preparingProviders. With no
     * providers there is nothing to wait for, so the condition opens immediately.
     */
    void onStateLoadCompleted() {
        synchronized (this) {
            int prevIdGenerator = idGenerator.get();
            if (prevIdGenerator < 0) {
                idGenerator.set(0);
            }
            int numProviders = providersById.size();
            for (int idx = 0; idx < numProviders; idx++) {
                PlaybackQueueItemProvider provider = providersById.valueAt(idx);
                preparingProviders.add(provider);
                // set the listener and prepare providers.
                provider.prepare(this, environment, executor, handler, this);
            }
            if (numProviders == 0) {
                // nothing to prepare.
                stateLoadedCondition.open();
            }
        }
    }

    /**
     * Falls back to an empty queue, clears the stored provider media items, and opens the
     * condition so restoreState stops waiting.
     */
    void resetState(Exception e) {
        synchronized (this) {
            queueIds = new QueueIdList();
            providersById = new SparseArray<>();
            idGenerator.set(0);
            currentIndex = -1;
            repeatMode = 0;
            shuffleMode = 0;
            queueDatabaseHelper.getWritableDatabase().delete("provider_media_item", null, null);
            stateLoadedCondition.open();
        }
    }

    /**
     * Registers the given provider as pending and asynchronously prepares it to be added to the
     * PlaybackQueue; {@link #onProviderPrepared} completes the process.
     *
     * @param provider the provider to attempt to prepare.
     */
    private void prepareProvider(PlaybackQueueItemProvider provider, int insertionType) {
        // An id of -1 means the provider has not been assigned an id yet. A provider that already
        // has an id keeps it.
        if (provider.getId() == -1) {
            provider.setId(nextProviderId());
        }

        synchronized (this) {
            // A type-1 insertion replaces everything, so providers still preparing for earlier
            // requests are forgotten. onProviderPrepared then releases them instead of adding
            // them.
            if (insertionType == 1) {
                pendingProviders.clear();
            }

            pendingProviders.put(provider.getId(), Pair.create(provider, insertionType));
        }

        // Preparation runs asynchronously on the executor. The provider reports back through
        // onProviderPrepared or onProviderError.
        provider.prepare(PlaybackQueueManager.this, environment, executor, handler, PlaybackQueueManager.this);
    }

    /**
     * This will complete the steps to add the provider to the PlaybackQueue.
     * This will normalize the IDs and update the PlaybackQueue state.
     *
     * @param provider        the provider to be added.
     * @param insertionType   the type of insertion to be performed.
     */
    private void addItemsInternal(PlaybackQueueItemProvider provider, int insertionType) {
        // try to add items on the correct sequence.
        synchronized (this) {
            // Runs on the provider handler's looper, since onProviderPrepared posts MSG_ADD_ITEMS
            // there. Everything below holds the queue lock.
            if (!canInsert(insertionType)) {
                provider.release(true);
                return;
            }

            // An empty provider is released without touching the queue.
            int providerItemCount = provider.getItemCount();

            if (providerItemCount == 0) {
                provider.release(true);
                return;
            }

            final int requestedInsertionType = insertionType;
            // requestedInsertionType still holds the caller's type for the ADDED_ITEMS
            // notification and the type-6 handling below. From here on, insertionType may have
            // been forced to 1.
            if ((queueIds.size() == 0)) {
                // an empty queue is always replaced
                insertionType = 1;
            }

            // Refuses to replace the queue when more than one provider is present and items follow
            // the current one, unless the new provider is dynamic. The error carries the number of
            // items after the current one. For example, size 10 with current index 3 reports 6.
            if ((insertionType == 1) && (providersById.size() > 1) &&
                    (currentIndex < (queueIds.size() - 1)) && !provider.isDynamic()) {
                provider.release(false);
                notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_ERROR, new QueueErrorException(provider,
                        queueIds.size() - currentIndex - 1))
                        .sendToTarget();
                return;
            }

            boolean shuffle = shouldShuffle(provider, insertionType);

            IndexSequence sequence;
            int firstNonShuffledIndex = provider.getStartIndex();

            // With a shuffle sequence the new current item is searched from the first inserted
            // position. A linear sequence starts from the provider's start index, where -1 is
            // clamped to 0 by findValidIndex.
            if (shuffle) {
                // shuffle
                sequence = new ShuffleIndexSequence(firstNonShuffledIndex, providerItemCount);
                firstNonShuffledIndex = 0;
            } else {
                sequence = new LinearIndexSequence(providerItemCount);
            }

            int providerIndex = sequence.next();

            // Only the insertion types that start playback right away check the starting item's
            // asset. If the provider has no start index (-1), the first index of the sequence is
            // checked instead.
            if ((insertionType == 1) || (insertionType == 5)) {
                if (!checkAssetAvailability(provider, provider.getStartIndex() == -1 ? providerIndex :
                        provider.getStartIndex())) {
                    provider.release(true);
                    notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_PROVIDER_LOAD_ERROR,
                            Pair.create(provider, new CaptivePortalException("Network is unreachable with current " +
                                    "settings"))).sendToTarget();
                    return;
                }
            }

            if ((insertionType == 1) ||
                    (insertionType == 5) ||
                    (insertionType == 7)) {
                resetQueue(providerItemCount, insertionType, provider.getId());
            }

            boolean setAsCurrent = (insertionType == 1) ||
                    (insertionType == 5) ||
                    (insertionType == 6);

            if (setAsCurrent || (insertionType == 7)) {
                softQueueProvider = provider;
            }

            int newQueueIndex;

            // Type 3 inserts after the current item, types 4 and 6 insert at it, and all others
            // append. The clamp keeps the position within [0, size], so an empty queue with
            // currentIndex -1 inserts at 0.
            switch (insertionType) {
                case 3:
                    newQueueIndex = currentIndex + 1;
                    break;
                case 4:
                case 6:
                    newQueueIndex = currentIndex;
                    break;
                default:
                    newQueueIndex = queueIds.size();
                    break;
            }

            newQueueIndex = Math.max(Math.min(newQueueIndex, queueIds.size()), 0);
            int providerId = provider.getId();

            providersById.put(providerId, provider);

            // Queue Ids
            queueIds.ensureCapacity(queueIds.size() + providerItemCount);

            // The provider's items stay contiguous: each is inserted right after the previous one,
            // in the order the sequence yields.
            int idx = 0;
            while (providerIndex != -1) {
                queueIds.insert(idx + newQueueIndex, makeQueueId(providerId, providerIndex));

                providerIndex = sequence.next();
                idx++;
            }

            // For type 6 the start index is relative to the provider, so it is shifted by the
            // insertion position. For example, start 2 inserted at 7 gives 9, and with no start
            // index (-1) the first inserted position is used.
            if (requestedInsertionType == 6) {
                if (firstNonShuffledIndex == -1) {
                    firstNonShuffledIndex = newQueueIndex;
                } else {
                    firstNonShuffledIndex += newQueueIndex;
                }
                // search the whole queue for the new current index
                providerItemCount = queueIds.size();
            }

            // A current index of -1 here means none of the searched items is playable, and
            // EMPTY_QUEUE is reported below.
            if (setAsCurrent || (insertionType == 7)) {
                currentIndex = findValidIndex(firstNonShuffledIndex, providerItemCount);
                // if the provider brings a shuffle mode then take it over
                if (provider.getRequestedShuffleMode() != -1) {
                    this.shuffleMode = provider.getRequestedShuffleMode();
                }
            } else if (newQueueIndex <= currentIndex) {
                // items inserted at or before the current item move it down
                currentIndex += idx;
            }

            // refresh upcomingItems
            if ((newQueueIndex - currentIndex) <= 100) {
                // queue change near the upcoming area, need to update the cache
                upcomingItems = null;
            }

            // notify list adapter
            int playbackType;
            // Reports the media type of the provider's first item, or 0 while that item is not yet
            // available.
            PlayerMediaItem playerMediaItem = provider.getMediaItem(0);
            playbackType = (playerMediaItem != null) ? playerMediaItem.getType() : 0;

            // The boxed playback type rides in obj, the caller's requested insertion type in arg1,
            // and the provider type in arg2. The MESSAGE_NOTIFY_QUEUE_ADDED_ITEMS case unpacks
            // them in that order.
            notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_ADDED_ITEMS, requestedInsertionType,
                    provider.getProviderType(), playbackType).sendToTarget();

            if (setAsCurrent) {
                notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_INITIALIZED, insertionType, 0)
                        .sendToTarget();

                notificationHandler.obtainMessage(MESSAGE_NOTIFY_SHUFFLEMODE_CHANGED, getShuffleMode(), 0)
                        .sendToTarget();
                notificationHandler.obtainMessage(MESSAGE_NOTIFY_REPEATMODE_CHANGED, getRepeatMode(), 0)
                        .sendToTarget();
            } else {
                notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_RELOADED).sendToTarget();
                notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_CHANGED, insertionType, 0).sendToTarget();
            }

            if (currentIndex == -1) {
                notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_ERROR, new EmptyQueueException()).sendToTarget();
            }

            // Removing before posting coalesces bursts of edits into a single observer update on
            // the work thread.
            handler.removeMessages(MSG_UPDATE_PLAYER_QUEUE);
            handler.obtainMessage(MSG_UPDATE_PLAYER_QUEUE).sendToTarget();

            if (setAsCurrent || (insertionType == 7) || (newQueueIndex <= currentIndex)) {
                handler.removeMessages(MSG_FILL_QUEUE_CACHE);
                handler.obtainMessage(MSG_FILL_QUEUE_CACHE).sendToTarget();
            }

        }
    }

    /**
     * Removes the item with the given queueId from the PlaybackQueue unless it is the current item, then notifies the
     * queue listeners and the observer.
     *
     * @param queueId the queueId of the item that is being removed.
     */
    private void removeItemInternal(long queueId) {
        synchronized (this) {
            if (!canEditQueue()) {
                return;
            }

            int index = queueIds.indexOf(queueId);
            // The current item cannot be removed. Unknown ids are ignored.
            if (index < 0 || index == currentIndex) {
                return;
            }

            queueIds.removeAt(index);
            itemCache.remove(queueId);
            // Only removals after the current item can change the upcoming list.
            if (index > currentIndex) {
                upcomingItems = null;
            } else {
                currentIndex--;
                handler.removeMessages(MSG_FILL_QUEUE_CACHE);
                handler.obtainMessage(MSG_FILL_QUEUE_CACHE).sendToTarget();
            }

            notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_RELOADED).sendToTarget();
            notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_CHANGED, 0, 0).sendToTarget();

            handler.removeMessages(MSG_UPDATE_PLAYER_QUEUE);
            handler.obtainMessage(MSG_UPDATE_PLAYER_QUEUE).sendToTarget();
        }
    }

    /**
     * Moves an item in the PlaybackQueue unless the current item is involved, then notifies the queue listeners and
     * the observer.
     *
     * @param fromId     the queueId of the item that is being moved.
     * @param toId       the queueId of the item at the target position.
     * @param insertMode the insert mode.
     */
    private void moveItemInternal(long fromId, long toId, int insertMode) {
        if (fromId == toId) {
            return;
        }

        synchronized (this) {
            if (!canEditQueue()) {
                return;
            }

            int fromIndex = queueIds.indexOf(fromId);
            // Neither the current item nor the current position can be moved, and ids not in the
            // queue are ignored.
            if ((fromIndex < 0) || (fromIndex == currentIndex)) {
                return;
            }

            int toIndex = queueIds.indexOf(toId);

            if ((toIndex < 0) || (toIndex == currentIndex)) {
                return;
            }

            long deletedId = queueIds.removeAt(fromIndex);

            // Removing fromIndex first shifts later items down by one. For example, moving 2 to 5
            // finds the target at 4. With insertMode 2 the item goes to 4, right before the
            // target. Otherwise it goes to 5, right after it. Moving upward needs no adjustment.
            if ((fromIndex < toIndex) && (insertMode == 2)) {
                --toIndex;
            }

            queueIds.insert(toIndex, deletedId);

            if ((fromIndex > currentIndex) || (toIndex > currentIndex)) {
                upcomingItems = null;
            }
            // The current item stays current: it moves up when the moved item left from before
            // it, and down when the moved item lands at or before it.
            if (fromIndex < currentIndex) {
                currentIndex--;
            }
            if (toIndex <= currentIndex) {
                currentIndex++;
            }
            handler.removeMessages(MSG_FILL_QUEUE_CACHE);
            handler.obtainMessage(MSG_FILL_QUEUE_CACHE).sendToTarget();

            notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_RELOADED).sendToTarget();
            notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_CHANGED, 0, 0).sendToTarget();

            handler.removeMessages(MSG_UPDATE_PLAYER_QUEUE);
            handler.obtainMessage(MSG_UPDATE_PLAYER_QUEUE).sendToTarget();
        }
    }

    /**
     * Called when adding items to a dynamic queue.
     *
     * @param provider the dynamic provider.
     */
    private void appendProviderItems(PlaybackQueueItemProvider provider) {
        synchronized (this) {
            // The new item count is the provider's count minus the queue size. New ids continue
            // from the last queued item's provider index. For example, a queue of 20 with a
            // provider of 25 appends 5 items.
            int queueCount = queueIds.size();
            int providerCount = provider.getItemCount();
            int appendCount = providerCount - queueCount;
            if (appendCount <= 0) {
                return;
            }

            queueIds.ensureCapacity(providerCount);
            long lastId = queueIds.get(queueIds.size() - 1);
            int startIndex = itemIndexOf(lastId) + 1;
            IndexSequence sequence;
            if (shouldShuffle(provider, 2)) {
                sequence = new ShuffleIndexSequence(startIndex, appendCount);
            } else {
                sequence = new LinearIndexSequence(startIndex, appendCount);
            }

            int providerId = provider.getId();
            int insertIndex = queueIds.size();
            int providerIndex = sequence.next();
            int newIndex = insertIndex;
            while (providerIndex != -1) {
                queueIds.insert(newIndex, makeQueueId(providerId, providerIndex));

                providerIndex = sequence.next();
                newIndex++;
            }

            // refresh upcomingItems
            if ((insertIndex - currentIndex) <= 100) {
                // queue change near the upcoming area, need to update the cache
                upcomingItems = null;
            }

            notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_RELOADED).sendToTarget();
            notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_CHANGED, 0, 0).sendToTarget();

            handler.removeMessages(MSG_UPDATE_PLAYER_QUEUE);
            handler.obtainMessage(MSG_UPDATE_PLAYER_QUEUE).sendToTarget();
        }
    }

    /**
     * Validates the {@link #currentIndex} is a playable index in the PlaybackQueue.
     */
    private void validateIndex() {
        synchronized (this) {
            // A queue with no items and no current index has nothing to validate.
            if (currentIndex == -1 && queueIds.size() == 0) {
                return;
            }

            // The search wraps from the current index across the whole queue. The result is -1
            // when nothing is playable.
            currentIndex = findValidIndex(currentIndex, queueIds.size());

            // notify list adapter
            upcomingItems = null;
        }

        notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_RELOADED).sendToTarget();
        notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_CHANGED, 0, 0).sendToTarget();

        if (currentIndex == -1) {
            notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_ERROR, new EmptyQueueException()).sendToTarget();
        }
    }

    private void setRepeatModeInternal(int repeatMode) {
        synchronized (this) {
            // Only allowed while the soft queue is active and not dynamic.
            if (!canSetRepeatMode()) {
                return;
            }

            if (repeatMode != this.repeatMode) {
                this.repeatMode = repeatMode;

                notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_RELOADED).sendToTarget();
                notificationHandler.obtainMessage(MESSAGE_NOTIFY_REPEATMODE_CHANGED, getRepeatMode(), 0)
                        .sendToTarget();

                handler.removeMessages(MSG_FILL_QUEUE_CACHE);
                handler.obtainMessage(MSG_FILL_QUEUE_CACHE).sendToTarget();
            }
        }
    }

    private void setShuffleModeInternal(int shuffleMode) {
        long currentQueueId;
        PlaybackQueueItemProvider softProvider;
        int providerCount;
        int itemCount;
        int itemIndex = 0;
        boolean isShuffle;
        int providerId;

        // The guard requires an active soft queue, which keeps currentIndex inside the queue, so
        // the get below is in range. The new queue is built outside the lock because building
        // upcoming items can call into the provider.
        synchronized (this) {
            int currentShuffleMode = getShuffleMode();
            boolean canSetShuffleMode = canSetShuffleMode();

            if (!canSetShuffleMode || (shuffleMode == currentShuffleMode)) {
                return;
            }

            this.shuffleMode = shuffleMode;
            softQueueProvider.setRequestedShuffleMode(shuffleMode);

            // Retrieve current queue item id
            currentQueueId = queueIds.get(currentIndex);

            softProvider = softQueueProvider;

            isShuffle = shuffleMode == 1;

            itemCount = softProvider.getItemCount();
            providerId = softProvider.getId();

            // only the soft queue provider is kept
            providerCount = providersById.size();
            for (int idx = 0; idx < providerCount; idx++) {
                PlaybackQueueItemProvider provider = providersById.valueAt(idx);
                if (provider != softProvider) {
                    provider.release(true);
                }
            }
            this.softQueueProvider = softProvider;
            notificationHandler.obtainMessage(MESSAGE_NOTIFY_SHUFFLEMODE_CHANGED, this.shuffleMode, 0).sendToTarget();
        }

        // Create new item cache
        LruCache<Long, PlayerQueueItem> itemCache = new LruCache<>(256);

        // Rebuild queue ids
        QueueIdList queueIds = new QueueIdList(itemCount);

        SparseArray<PlaybackQueueItemProvider> providersById = new SparseArray<>();
        if (softProvider != null) {
            providersById.put(softProvider.getId(), softProvider);
        }

        // Build queue id with a shuffle sequence
        int shuffleIndex;
        int nonShuffledPos;
        IndexSequence sequence;
        // Shuffling starts the sequence at the current item's provider index, and the current
        // position becomes 0. Unshuffling keeps linear order, so the current position equals the
        // current item's provider index.
        if (isShuffle) {
            shuffleIndex = itemIndexOf(currentQueueId);
            nonShuffledPos = 0;
            sequence = new ShuffleIndexSequence(shuffleIndex, itemCount);
        } else {
            sequence = new LinearIndexSequence(itemCount);
            nonShuffledPos = itemIndexOf(currentQueueId);
        }

        // Populate queue ids with the given sequence
        int providerIndex = sequence.next();
        while (providerIndex != -1) {
            queueIds.insert(itemIndex, makeQueueId(providerId, providerIndex));

            providerIndex = sequence.next();
            itemIndex++;
        }

        ArrayList<PlayerQueueItem> upcomingItems = populateUpcomingItems(nonShuffledPos, queueIds, providersById,
                itemCache);
        updateUpcomingItems(upcomingItems, nonShuffledPos, queueIds, providersById, itemCache);
    }

    /**
     * Swaps the rebuilt queue, providers and cache in under one lock, so readers see either the
     * old state or the new state. The old cache is emptied.
     */
    private void updateUpcomingItems(ArrayList<PlayerQueueItem> upcomingItems, int nonShuffledPos,
            QueueIdList queueIds, SparseArray<PlaybackQueueItemProvider> providersById,
            LruCache<Long, PlayerQueueItem> itemCache) {
        synchronized (this) {
            // Set new cache...
            this.upcomingItems = upcomingItems;
            this.currentIndex = nonShuffledPos;
            this.queueIds = queueIds;
            this.providersById = providersById;
            this.itemCache.evictAll();
            this.itemCache = itemCache;

            notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_RELOADED).sendToTarget();
            notificationHandler.obtainMessage(MESSAGE_NOTIFY_QUEUE_CHANGED, 0, 0).sendToTarget();

            handler.removeMessages(MSG_UPDATE_PLAYER_QUEUE);
            handler.obtainMessage(MSG_UPDATE_PLAYER_QUEUE).sendToTarget();

            handler.removeMessages(MSG_FILL_QUEUE_CACHE);
            handler.obtainMessage(MSG_FILL_QUEUE_CACHE).sendToTarget();
        }
    }

    private void checkProviderAt(int start, int count) {
        synchronized (this) {
            if ((start < 0) || (start >= queueIds.size())) {
                return;
            }

            int providerId = providerIdOf(queueIds.get(start));
            PlaybackQueueItemProvider provider = providersById.get(providerId);
            if (provider == null) {
                return;
            }

        }
    }

    private void restoreQueue() {
        queueObserver.restore();
    }

    private void notifyQueuePropertiesChanged() {
        synchronized (this) {
            queueObserver.onQueuePropertiesChanged();
        }
    }

    private void notifyQueueItemsChanged() {
        synchronized (this) {
            queueObserver.onQueueItemsChanged();
        }
    }

    private void handleQueueChanged(int providerId, int providerIndex, List<QueueChangeInfo> result) {
        synchronized (this) {
            PlaybackQueueItemProvider provider = providersById.get(providerId);

            if (provider == null) {
                return;
            }
        }

    }

    private void resetQueue(int newItemCount, int insertionType, int providerId) {
        // Drops every pending message on all three handlers, including queued listener
        // notifications and stale updates for the queue being discarded. Notifications posted
        // after this call still go out.
        handler.removeCallbacksAndMessages(null);
        providerHandler.removeCallbacksAndMessages(null);
        notificationHandler.removeCallbacksAndMessages(null);

        if (insertionType == 7) {
            // Records that the current item was replaced by the new provider's first item. If the
            // current id is itself the target of an earlier replacement, that entry is redirected
            // instead. For example, with A->B already stored, replacing B with C turns it into
            // A->C, so a lookup of the oldest id reaches the newest item in one step.
            long currPlaybackQueueId = queueIds.get(currentIndex);
            long firstItem = makeQueueId(providerId, 0);
            int indexOfId = indexOfReplacedId(currPlaybackQueueId);
            if (indexOfId != -1) {
                replacedQueueIds.setValueAt(indexOfId, firstItem);
            } else {
                replacedQueueIds.put(currPlaybackQueueId, firstItem);
            }
        } else {
            replacedQueueIds.clear();
        }

        final int providerCount = providersById.size();
        for (int idx = 0; idx < providerCount; idx++) {
            PlaybackQueueItemProvider provider = providersById.valueAt(idx);
            provider.release(true);
        }
        providersById.clear();

        itemCache.evictAll();

        // Reuses the existing list when the new size is within 100 of the old one. Otherwise a
        // fresh list sized for the new provider is allocated.
        if (Math.abs(queueIds.size() - newItemCount) <= 100) {
            queueIds.clear();
            queueIds.ensureCapacity(newItemCount);
        } else {
            queueIds = new QueueIdList(newItemCount);
        }
        upcomingItems = null;
        softQueueProvider = null;
        currentIndex = -1;
    }

    private boolean shouldShuffle(PlaybackQueueItemProvider provider, int insertionType) {
        // Dynamic providers are never shuffled. A requested shuffle mode of -1 falls back to the
        // queue's own mode.
        if (provider.isDynamic()) {
            return false;
        }

        int shuffleMode = provider.getRequestedShuffleMode() != -1 ? provider.getRequestedShuffleMode() :
                this.shuffleMode;
        // -1 means the provider follows the current shuffle mode
        if (shuffleMode == 1) {
            return true;
        }

        // Only the types that start playback of a new queue honour the provider's preferred
        // shuffle mode.
        boolean namedQueue = (insertionType == 1) ||
                (insertionType == 5) ||
                (insertionType == 6);

        return namedQueue && (provider.getPreferredShuffleMode() == 1);
    }

    /**
     * True only when the current item comes from the soft queue provider.
     */
    private boolean isSoftQueueActive() {
        return (currentIndex >= 0) && (currentIndex < queueIds.size()) &&
                (softQueueProvider != null) && (providerIdOf(queueIds.get(currentIndex)) ==
                softQueueProvider.getId());
    }

    private int findNextIndex(int currentIndex, int repeatMode) {
        synchronized (this) {
            return searchIndex(currentIndex, repeatMode, queueIds, providersById, itemCache);
        }
    }

    private int searchIndex(int currentIndex, int repeatMode, QueueIdList queueIds,
            SparseArray<PlaybackQueueItemProvider> providersById,
            LruCache<Long, PlayerQueueItem> itemCache) {
        // Without repeat, the last index has no successor. With repeat the search wraps to 0, and
        // it skips items that are missing or not playable.
        if (currentIndex >= (queueIds.size() - 1) && repeatMode == 0) {
            return -1;
        }

        final int numQueueIds = queueIds.size();
        int nextIndex = currentIndex + 1;

        // Wrap around by going to the beginning for a nextIndex.
        if (repeatMode != 0 && nextIndex >= numQueueIds) {
            nextIndex = 0;
        }

        PlayerQueueItem playerQueueItem = getItemAtIndex(nextIndex, queueIds, providersById, itemCache);
        final int firstIndex = nextIndex;
        // Without repeat, running past the end returns -1. With repeat, coming back to the first
        // index tried does.
        while (!isPlayableItem(playerQueueItem)) {

            nextIndex++;
            // Wrap around to the beginning and start from there.
            if (repeatMode != 0 && nextIndex >= numQueueIds) {
                nextIndex = 0;
            }

            if (nextIndex >= numQueueIds || nextIndex == firstIndex) {
                return -1;
            }

            playerQueueItem = getItemAtIndex(nextIndex, queueIds, providersById, itemCache);
        }

        return nextIndex;
    }

    private int findPreviousIndex(int currentIndex, int repeatMode) {
        synchronized (this) {
            // Mirror of searchIndex: without repeat, index 0 has no predecessor. With repeat the
            // search wraps to the last index.
            if (currentIndex <= 0 && repeatMode == 0) {
                return -1;
            }

            final int numQueueIds = queueIds.size();
            int previousIndex = currentIndex - 1;
            // Wrap around by going to the end for a previousIndex.
            if (repeatMode != 0 && previousIndex < 0) {
                previousIndex = numQueueIds - 1;
            }

            PlayerQueueItem playerQueueItem = getItemAt(previousIndex);
            final int firstIndex = previousIndex;
            while (!isPlayableItem(playerQueueItem)) {

                previousIndex--;
                if (repeatMode != 0 && previousIndex < 0) {
                    previousIndex = numQueueIds - 1;
                }

                if (previousIndex < 0 || previousIndex == firstIndex) {
                    return -1;
                }

                playerQueueItem = getItemAt(previousIndex);
            }

            return previousIndex;
        }
    }

    private boolean isPlayableItem(PlayerQueueItem playerQueueItem) {
        // A missing item is never playable.
        if (playerQueueItem == null) {
            return false;
        }
        PlayerMediaItem mediaItem = playerQueueItem.getItem();
        return (mediaItem.isPlayableContent() && environment.canCacheItem(mediaItem));
    }

    private void refreshUpcomingItems() {
        synchronized (this) {
            upcomingItems = populateUpcomingItems(currentIndex, queueIds, providersById, itemCache);
        }
    }

    private ArrayList<PlayerQueueItem> populateUpcomingItems(int currentIndex, QueueIdList queueIds,
            SparseArray<PlaybackQueueItemProvider> providersById,
            LruCache<Long, PlayerQueueItem> itemCache) {
        ArrayList<PlayerQueueItem> upComingItems = new ArrayList<>();

        // Repeat is ignored here: the list stops at the queue's end or after 100 items.
        int nextIndex = searchIndex(currentIndex, 0, queueIds, providersById, itemCache);
        while (nextIndex != -1 && upComingItems.size() < 100) {
            PlayerQueueItem queueItem = getItemAtIndex(nextIndex, queueIds, providersById, itemCache);
            upComingItems.add(queueItem);

            nextIndex = searchIndex(nextIndex, 0, queueIds, providersById, itemCache);
        }

        upComingItems.trimToSize();

        return upComingItems;
    }

    private int nextProviderId() {
        // Rolls the counter back to 0 at Integer.MAX_VALUE so the increment never overflows to a
        // negative id. The first id handed out after a reset to 0 is 1, so a valid provider id is
        // never -1, which prepareProvider treats as unassigned.
        idGenerator.compareAndSet(Integer.MAX_VALUE, 0);
        return idGenerator.incrementAndGet();
    }

    /**
     * Searches from the given index, wrapping around, for the first playable index among the first count indices.
     *
     * @return the found index, otherwise -1
     */
    private int findValidIndex(int index, int count) {
        // Clamps the start into [0, count-1] and then tries each of the count positions once,
        // wrapping to 0. For example, index 7 with count 5 starts at 4, then tries 0, 1, 2, 3.
        // With count 0 the start is -1, which is never playable, so the result is -1.
        index = Math.min(Math.max(0, index), count - 1);

        int failedAttempts = 0;
        while (!isPlayableIndex(index)) {
            if (failedAttempts >= count) {
                return -1;
            } else {
                index = (index == count - 1) ? 0 : index + 1;
                failedAttempts++;
            }
        }

        return index;
    }

    /**
     * Returns whether the provider's item at the given index can be played with the current network state.
     */
    private boolean checkAssetAvailability(final PlaybackQueueItemProvider provider, final int itemIndex) {
        // A missing media item counts as unavailable.
        boolean result = false;
        PlayerMediaItem item = provider.getMediaItem(itemIndex);
        if (item == null) {
            return result;
        }
        // Network access makes any asset available.
        if (environment.isDownloadAllowed()) {
            result = true;
        } else if (item.getAssetUrl() != null && !item.getAssetUrl().isEmpty()
                && LocalFileValidator.isLocalFile(Uri.parse(item.getAssetUrl()))) {
            // a local file is always available
            result = true;
        } else if (assetChecker != null) {
            // otherwise the asset has to be cached
            result = assetChecker.hasCachedAsset(item);
        }

        return result;
    }

    private int indexOfReplacedId(long currPlaybackQueueId) {
        int resultIdx = -1;
        final int numOfReplacements = replacedQueueIds.size();
        for (int idx = 0; idx < numOfReplacements; idx++) {
            if (replacedQueueIds.valueAt(idx) == currPlaybackQueueId) {
                resultIdx = idx;
                break;
            }
        }

        return resultIdx;
    }

    /**
     * Packs the provider id into the high 32 bits and the provider's item index into the low 32
     * bits. For example, provider 3 and index 5 give 0x0000000300000005. The mask keeps a negative
     * index from sign-extending over the provider id.
     */
    private static long makeQueueId(int providerId, int queueIndex) {
        return ((long) providerId << 32) | (queueIndex & 0xFFFFFFFFL);
    }

    /**
     * Low 32 bits: the item's index inside its provider. For 0x0000000300000005 it returns 5.
     */
    private static int itemIndexOf(long queueId) {
        return (int) (queueId & 0xFFFFFFFFL);
    }

    /**
     * Arithmetic shift of the high half, the inverse of makeQueueId. For 0x0000000300000005 it
     * returns 3.
     */
    private static int providerIdOf(long queueId) {
        return (int) (queueId >> 32);
    }

    @Override
    public void onPlaybackEnvironmentChanged() {
    }
}
