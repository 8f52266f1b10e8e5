/*
 * Exercises asset resolution against a local StoreServer that serves files from a temporary media
 * folder. setUp writes two assets, points primary_store at the server, skips the captive-portal
 * check, sets a cache quota and starts a looper thread on which requests are issued. Helpers build
 * managers whose requester counts store lookups. resolve turns each listener callback into a
 * result object, in callback order. Tests cover the requester alone, endpoint dispatch and task
 * sharing, resolution order, error mapping and lease handling.
 */
package com.apple.android.music.playback.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.OperationCanceledException;

import com.apple.android.music.playback.AssetRequester;
import com.apple.android.music.playback.TestItem;
import com.apple.android.music.playback.TestSupport;
import com.apple.android.music.playback.environment.TestEnvironment;
import com.apple.android.music.playback.environment.cache.AssetCache;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.AssetUnavailableException;
import com.apple.android.music.playback.model.CaptivePortalException;
import com.apple.android.music.playback.model.ErrorConditionException;
import com.apple.android.music.playback.model.PlayerMediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class AssetRequestManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private StoreServer store;
    private TestEnvironment env;
    private HandlerThread looperThread;
    /**
     * Synchronized because the error callback may run off the test thread while assertions read
     * the list.
     */
    private final List<String> sourceEvents = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts lookups reaching the store through the requester built in manager(); tests compare it
     * to tell a store answer from a shared task, local file or cache hit.
     */
    private final AtomicInteger storeRequests = new AtomicInteger();
    private final AssetSource.AssetSourceListener errorCallback = new AssetSource.AssetSourceListener() {
        @Override
        public void onFailure(int errorCode, String errorMessage) {
            sourceEvents.add("failure " + errorCode + " " + errorMessage);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            sourceEvents.add("error " + errorCode + " " + errorMessage);
        }
    };

    @Before
    public void setUp() throws IOException {
        context = TestSupport.context();
        File media = folder.newFolder("media");
        // Asset 100 is a three-byte plain file and 200 a minimal playlist; any other id has no
        // file.
        Files.write(new File(media, "100.m4a").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(media, "200.m3u8").toPath(), "#EXTM3U\n".getBytes());
        // Tests read the address back through getBaseUrl rather than relying on a fixed port.
        store = new StoreServer(media, 0);
        store.start();
        // Committed before the environment is built, so every getter sees the server URL, the
        // skipped portal check and a 1000-byte quota; a quota of 0 would mean no cache.
        TestSupport.settings(context).putString("primary_store", store.getBaseUrl())
                .putBoolean("skip_captive_portal_check", true).putLong("cache_quota", 1000).commit();
        env = new TestEnvironment(context, folder.newFolder("root"));
        // All requests are posted to this thread's looper, so the manager runs on a looper thread
        // while the test thread waits on results.
        looperThread = new HandlerThread("requests");
        looperThread.start();
    }

    @After
    public void tearDown() {
        store.stop();
        looperThread.quit();
    }

    /**
     * Each manager gets a fresh AssetCache and NetworkAssetRequester over the shared environment;
     * source is the store lookup used for network resolution.
     */
    private AssetRequestManager manager(AssetSource source) {
        return new AssetRequestManager(env, new AssetCache(env), new NetworkAssetRequester(env), source, errorCallback);
    }

    private AssetRequestManager manager() {
        // Anonymous subclass that counts each call before delegating, so a test learns how many
        // lookups reached the store.
        return manager(new AssetRequester(env, errorCallback) {
            @Override
            public AssetInfo requestAsset(long storeId, String[] qualities, boolean fairPlay) {
                storeRequests.incrementAndGet();
                return super.requestAsset(storeId, qualities, fairPlay);
            }
        });
    }

    /** Runs requestAsset on a looper thread; gives the AssetInfo or the IOException of each listener. */
    private List<Object> resolve(AssetRequestManager manager, boolean force, PlayerMediaItem... items) throws Exception {
        LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        AssetRequestListener listener = new AssetRequestListener() {
            @Override
            public void onAssetRequestComplete(PlayerMediaItem item, AssetInfo asset) {
                results.add(asset);
            }

            @Override
            public void onAssetRequestError(PlayerMediaItem item, IOException e) {
                results.add(e);
            }
        };
        // All requests go into one posted task, so requests for the same item are made back to
        // back before any of them completes.
        new Handler(looperThread.getLooper()).post(() -> {
            for (PlayerMediaItem item : items) {
                manager.requestAsset(item, listener, force);
            }
        });
        List<Object> all = new ArrayList<>();
        for (PlayerMediaItem item : items) {
            // Waits up to 10 s per item; a missing callback yields null in the list instead of
            // hanging, and shows up later as a failed cast or assertion.
            all.add(results.poll(10, TimeUnit.SECONDS));
        }
        return all;
    }

    private Object resolveOne(AssetRequestManager manager, PlayerMediaItem item) throws Exception {
        // force is false, so forced leases are exercised only through resolve.
        return resolve(manager, false, item).get(0);
    }

    private static TestItem item(String id, int endpointType) {
        TestItem item = new TestItem(id);
        item.endpointType = endpointType;
        return item;
    }

    @Test
    public void requesterAsksTheStoreForPlainAndPlaylistAssets() throws Exception {
        AssetRequester requester = new AssetRequester(env, errorCallback);
        // Called directly on the test thread, because the requester alone needs no looper.
        AssetInfo plain = requester.requestAsset(100, new String[]{"HQ"}, false);
        assertEquals(1, plain.getType());
        assertEquals("HQ", plain.getFlavor());
        try (InputStream in = new URL(plain.getUrl()).openStream()) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        AssetInfo playlist = requester.requestAsset(200, new String[]{"HQ"}, true);
        assertEquals(7, playlist.getType());
        assertEquals(".m3u8", playlist.getExtension());
        assertEquals(store.getBaseUrl() + "/media/200.m3u8", playlist.getPlaylistUrl());
        assertTrue(playlist.isFairPlay());

        // An unknown id returns null and reports failure 2024 with its message through the
        // listener instead of throwing.
        assertNull(requester.requestAsset(999, new String[]{"HQ"}, false));
        assertEquals(List.of("failure 2024 No asset for id 999"), sourceEvents);
        // Nothing listens on port 1, so an unreachable store also gives null; the new URL applies
        // at once because settings are read on each call.
        TestSupport.settings(context).putString("primary_store", "http://127.0.0.1:1").commit();
        assertNull(requester.requestAsset(100, new String[]{"HQ"}, false));
    }

    @Test
    public void eachEndpointRunsItsTaskAndOneItemSharesOneTask() throws Exception {
        AssetRequestManager manager = manager();
        TestItem streamed = item("100", 3);
        // The same item twice in one posted task: both listeners get equal AssetInfo while the
        // store is asked only once, so the second request joins the first task.
        List<Object> shared = resolve(manager, false, streamed, streamed);
        assertEquals(store.getBaseUrl() + "/media/100.m4a", ((AssetInfo) shared.get(0)).getUrl());
        assertEquals(shared.get(0), shared.get(1));
        assertEquals(1, storeRequests.get());

        // Endpoint 1 resolves id 100 to the same store file. Endpoint 2 takes the item's own
        // assetUrl, or fails as unavailable without one. Endpoint 9 is rejected as unsupported.
        assertEquals(store.getBaseUrl() + "/media/100.m4a", ((AssetInfo) resolveOne(manager, item("100", 1))).getUrl());
        TestItem alternate = item("300", 2);
        alternate.assetUrl = "http://127.0.0.1:9/own.m4a";
        assertEquals("http://127.0.0.1:9/own.m4a", ((AssetInfo) resolveOne(manager, alternate)).getUrl());
        assertTrue(resolveOne(manager, item("301", 2)) instanceof AssetUnavailableException);
        assertEquals("Unsupported asset endpoint type", ((IOException) resolveOne(manager, item("100", 9))).getMessage());

        // Asks again for the same item from inside its first completion callback; the second
        // answer must still arrive, so finishing a task has to tolerate a new request for its
        // item.
        LinkedBlockingQueue<Object> retried = new LinkedBlockingQueue<>();
        AssetRequestListener retry = new AssetRequestListener() {
            private int heard;

            @Override
            public void onAssetRequestComplete(PlayerMediaItem item, AssetInfo asset) {
                if (++heard == 1) {
                    manager.requestAsset(item, this, false);
                } else {
                    retried.add(asset);
                }
            }

            @Override
            public void onAssetRequestError(PlayerMediaItem item, IOException e) {
                retried.add(e);
            }
        };
        new Handler(looperThread.getLooper()).post(() -> manager.requestAsset(streamed, retry, false));
        assertTrue("a listener may ask again for its item", retried.poll(10, TimeUnit.SECONDS) instanceof AssetInfo);
    }

    @Test
    public void resolveTaskTakesUrlItemLocalFileCacheThenNetwork() throws Exception {
        TestSupport.settings(context).putBoolean("lease_enabled", true).commit();
        TestItem urlItem = item("x", 3);
        // Type 7 with an assetUrl is answered with that URL, ahead of any local, cache or store
        // lookup.
        urlItem.type = 7;
        urlItem.assetUrl = "http://127.0.0.1:9/live";
        assertEquals("http://127.0.0.1:9/live", ((AssetInfo) resolveOne(manager(), urlItem)).getUrl());

        File local = folder.newFile("local.m4a");
        TestItem download = item("400", 3);
        // A plain absolute path with no scheme counts as a local file; the result becomes a file:
        // URL carrying the file's extension.
        download.assetUrl = local.getPath();
        AssetInfo fromDownload = (AssetInfo) resolveOne(manager(), download);
        assertEquals(".m4a", fromDownload.getExtension());
        assertTrue(fromDownload.getUrl().startsWith("file:"));

        // Seeds the cache with the data file plus an .nfo sidecar describing it, so id 500, which
        // the store lacks, resolves from the cache.
        Files.write(new File(env.getAssetsDir(), "500_3_HQ.mp3").toPath(), new byte[4]);
        Files.write(new File(env.getAssetsDir(), "500_3_HQ.nfo").toPath(),
                "id=500\ntype=3\nquality=HQ\nextension=.mp3\nfileSize=4\n".getBytes());
        assertTrue(((AssetInfo) resolveOne(manager(), item("500", 3))).getUrl().endsWith("500_3_HQ.mp3"));

        // Only this lookup reaches the store: the URL item, local file and cached item resolved
        // without it, so exactly one request is counted.
        assertEquals(store.getBaseUrl() + "/media/100.m4a", ((AssetInfo) resolveOne(manager(), item("100", 3))).getUrl());
        assertEquals(0, storeRequests.get() - 1);
    }

    @Test
    public void resolveTaskErrors() throws Exception {
        TestSupport.settings(context).putBoolean("lease_enabled", true).commit();
        AssetRequestManager manager = manager();
        // A non-numeric id cannot become a store id; the NumberFormatException arrives as the
        // cause of the IOException.
        assertTrue(((IOException) resolveOne(manager, item("abc", 3))).getCause() instanceof NumberFormatException);
        // 999 has no file on the server, so the lookup ends as unavailable.
        assertTrue(resolveOne(manager, item("999", 3)) instanceof AssetUnavailableException);

        TestItem explicit = item("400", 3);
        explicit.explicit = true;
        explicit.assetUrl = folder.newFile("explicit.m4a").getPath();
        // An expiration of 1 ms lies long in the past, so explicit content is restricted. Error
        // 3770 is reported with the item id, even though the item is a local file.
        TestSupport.settings(context).putLong("age_verification_expiration", 1).commit();
        assertEquals(3770, ((ErrorConditionException) resolveOne(manager, explicit)).getErrorCode());
        assertTrue(sourceEvents.contains("error 3770 400"));

        // A lookup that is canceled is reported as an unavailable asset rather than propagated.
        AssetSource canceling = new AssetRequester(env, errorCallback) {
            @Override
            public AssetInfo requestAsset(long storeId, String[] qualities, boolean fairPlay) {
                throw new OperationCanceledException();
            }
        };
        assertTrue(resolveOne(manager(canceling), item("100", 3)) instanceof AssetUnavailableException);

        TestSupport.settings(context).putBoolean("skip_captive_portal_check", false).commit();
        // With the portal check back on, the request fails with CaptivePortalException.
        assertTrue(resolveOne(manager, item("100", 3)) instanceof CaptivePortalException);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the manager refuses with this fixed message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Network is unreachable with current settings", ((IOException) resolveOne(manager, item("100", 3))).getMessage());
        // Only the lookup for 999 was counted: the parse failure, the local file, the portal check
        // and the network check all stop before the store.
        assertEquals(1, storeRequests.get());
    }

    @Test
    public void forcedLeaseBlocksAndFailsWhenRefused() throws Exception {
        TestSupport.settings(context).putBoolean("lease_enabled", true).commit();
        AtomicInteger leaseRequests = new AtomicInteger();
        // A lease source that always refuses and counts how often it is asked.
        AssetSource refusing = new AssetRequester(env, errorCallback) {
            @Override
            public boolean requestLease(boolean fairPlay) {
                leaseRequests.incrementAndGet();
                return false;
            }
        };
        TestItem download = item("400", 1);
        download.assetUrl = folder.newFile("leased.m4a").getPath();
        // force true: a refused lease fails the request even for a local file.
        Object result = resolve(manager(refusing), true, download).get(0);
        assertTrue(result instanceof IOException);
        assertEquals(1, leaseRequests.get());
        // Without force the same local file resolves and the lease is not asked for again.
        assertTrue(resolve(manager(refusing), false, download).get(0) instanceof AssetInfo);
        assertEquals(1, leaseRequests.get());
    }
}
