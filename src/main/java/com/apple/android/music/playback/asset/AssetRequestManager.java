package com.apple.android.music.playback.asset;

import android.os.Looper;

import androidx.collection.ArrayMap;

import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.environment.cache.AssetCache;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs one task per endpoint-type/playback-id key. Every listener registered while that task runs
 * gets its single result. This class also creates the threads for both executors.
 */
public final class AssetRequestManager implements AssetRequestListener, ThreadFactory {

    // MARK: Fields

    private final PlaybackEnvironment settings;
    private final AssetCache cache;
    private final NetworkAssetRequester networkRequester;
    private final ExecutorService requestExecutor;
    private final ExecutorService leaseExecutor;
    private final AssetSource leaseManager;
    private final AssetSource.AssetSourceListener errorCallback;

    private Map<String, Future> pendingTasks;
    private Map<String, List<AssetRequestListener>> pendingListeners;

    private LinkedBlockingQueue<Runnable> taskQueue;

    private Future<Boolean> leaseFuture;

    // MARK: Constructors

    /**
     * Creates a new AssetRequestManager.
     *
     * @param settings          the core object settings associated with the library
     * @param cache             the cache from which to satisfy asset requests
     * @param networkRequester  the client used to perform network requests for assets
     * @param leaseSource       the lease manager
     * @param errorCallback     Error status callback
     */
    public AssetRequestManager(PlaybackEnvironment settings,
                               AssetCache cache,
                               NetworkAssetRequester networkRequester,
                               AssetSource leaseSource,
                               AssetSource.AssetSourceListener errorCallback) {

        this.settings = settings;
        this.cache = cache;
        this.networkRequester = networkRequester;

        this.taskQueue = new LinkedBlockingQueue<>();
        // Core size is 0 with an unbounded queue. ThreadPoolExecutor adds threads beyond the core
        // only when the queue refuses a task, so request tasks run one at a time. Idle threads
        // exit after 90 seconds.
        this.requestExecutor = new ThreadPoolExecutor(0, 2, 90, TimeUnit.SECONDS, this.taskQueue, this);
        this.leaseExecutor =  new ThreadPoolExecutor(0, 1, 90, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), this );
        this.leaseFuture = null;

        this.leaseManager = leaseSource;

        this.errorCallback = errorCallback;

        // ArrayMap is not synchronized. Both maps are touched only inside synchronized(this).
        this.pendingTasks = new ArrayMap<>(6);
        this.pendingListeners = new ArrayMap<>(6);
    }

    // MARK: Public Methods

    /**
     * Requests a new asset and delivers the result to the given callback receiver. Each receiver will get invoked exactly once with
     * a successful or failed asset request.
     * @param item      the item for which to request an asset
     * @param listener  the receiver of the asset request result
     */

    public void requestAsset(PlayerMediaItem item, AssetRequestListener listener, boolean forceLeaseAcquisition) {
        // The task's Handler binds to this looper, so results come back on the calling thread.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalArgumentException("requestAsset must be called from a thread with an associated looper");
        }

        synchronized (this) {
            final String key = buildAssetKey(item);

            // A request for this item is already running: only register the listener
            if (pendingTasks.containsKey(key)) {

                // Every key in pendingTasks has a listener list, because both maps are filled and
                // cleared together under the lock.
                pendingListeners.get(key).add(listener);

                return;
            }

            // The manager passes itself as the task's listener. Results therefore arrive in
            // onAssetRequestComplete and onAssetRequestError, which fan them out to the
            // registered listeners.
            AssetRequestTask assetRequestTask = createAssetTask(item, looper, this, forceLeaseAcquisition);
            if (assetRequestTask == null) {
                // An unsupported endpoint type fails at once on the calling thread, and nothing is
                // recorded as pending.
                listener.onAssetRequestError(item, new IOException("Unsupported asset endpoint type"));
                return;
            }
            Future submitted = requestExecutor.submit(assetRequestTask);
            List<AssetRequestListener> listeners = new ArrayList<>(2);
            listeners.add(listener);
            pendingTasks.put(key, submitted);
            pendingListeners.put(key, listeners);
        }
    }

    /**
     * Lease failures are only printed here and never reach the caller.
     */
    void requestLease(boolean waitToFinish) {
        try {
            acquireLease(waitToFinish, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void acquireLease(boolean waitToFinish, boolean forceLeaseAcquisition) throws IOException {
        // A new lease task starts only when none is in flight. While one is running, calls return
        // at once, even when a forced acquisition was asked for.
        if (leaseFuture == null || leaseFuture.isDone() || leaseFuture.isCancelled()) {
            LeaseTask leaseTask = new LeaseTask(settings, leaseManager, waitToFinish);
            if (!forceLeaseAcquisition) {
                leaseFuture = leaseExecutor.submit(leaseTask);
            } else {
                try {
                    Collection<LeaseTask> leaseTasks = new ArrayList<LeaseTask>();
                    leaseTasks.add(leaseTask);
                    // invokeAll blocks until the task finishes. A false result or any failure is
                    // rethrown as IOException with the message.
                    leaseFuture = leaseExecutor.invokeAll(leaseTasks).get(0);
                    boolean acquiredLease = leaseFuture.get();
                    if (!acquiredLease) {
                        throw new Exception("requestLease() " + "FAILED could not acquire the lease");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IOException(e.getMessage());
                }
            }
        }
    }


    @Override
    public Thread newThread(Runnable r) {
        // Threads from both executors share this name.
        return new Thread(r, "PlaybackAssetRequestManager:Executor");
    }

    // MARK: AssetRequestListener Implementation

    @Override
    public void onAssetRequestComplete(PlayerMediaItem item, AssetInfo asset) {
        synchronized (this) {
            String key = buildAssetKey(item);

            // Listeners run on the requester's looper thread while the lock is held. The pending
            // task entry goes with their list, so a listener may request the same item again.
            List<AssetRequestListener> listeners = pendingListeners.remove(key);
            pendingTasks.remove(key);
            if (listeners != null) {
                for (AssetRequestListener listener : listeners) {
                    listener.onAssetRequestComplete(item, asset);
                }
            }
        }
    }

    @Override
    public void onAssetRequestError(PlayerMediaItem item, IOException e) {
        synchronized (this) {
            String key = buildAssetKey(item);

            List<AssetRequestListener> listeners = pendingListeners.remove(key);
            pendingTasks.remove(key);
            if (listeners != null) {
                for (AssetRequestListener listener : listeners) {
                    listener.onAssetRequestError(item, e);
                }
            }
        }
    }

    // MARK: Private Methods

    private AssetRequestTask createAssetTask(PlayerMediaItem item, Looper looper,
                                             AssetRequestListener listener,
                                             boolean forceLeaseAcquisition) {
        AssetRequestTask assetRequestTask = null;

        // Endpoint type 3 uses the resolve task only when leasing is enabled. Any other endpoint
        // value yields null.
        switch (item.getPlaybackEndpointType()) {
            case 1:

                assetRequestTask = new HqAssetTask(this, item, settings, leaseManager, forceLeaseAcquisition, networkRequester, cache, looper, listener, errorCallback);
                break;

            case 2:

                assetRequestTask = new AlternateAssetTask(this, item, settings, leaseManager, forceLeaseAcquisition, networkRequester, cache, looper, listener, errorCallback);
                break;

            case 3:

                if (settings.isLeaseEnabled()) {
                    assetRequestTask = new AssetResolveTask(this, item, settings, networkRequester, leaseManager, forceLeaseAcquisition, cache, looper, listener, errorCallback);
                } else {
                    assetRequestTask = new StreamingAssetTask(this, item, settings, leaseManager, networkRequester, cache, looper, listener, errorCallback);
                }
                break;
        }
        return assetRequestTask;
    }

    private static String buildAssetKey(PlayerMediaItem item) {
        // Endpoint type 3 with playback id "123" gives "3_123", so the same id under different
        // endpoint types is tracked separately.
        return item.getPlaybackEndpointType() + "_" + item.getPlaybackId();
    }
}
