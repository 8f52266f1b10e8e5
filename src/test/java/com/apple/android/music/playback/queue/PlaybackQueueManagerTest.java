/*
 * Runs PlaybackQueueManager end to end under Robolectric. Each test builds managers on one shared
 * environment, feeds them TestProvider items with a numeric insertion type, then calls settle
 * before asserting on queue order, the current index and the listener events logged as strings.
 * settle reaches the manager's work looper by reflection and idles it in turn with the app
 * thread's looper, because queue edits are handled on those threads rather than during the call.
 * Managers are collected so tearDown can shut each one down. Tests that save and restore rely on
 * both managers sharing the environment's queue directory.
 */
package com.apple.android.music.playback.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.apple.android.music.playback.TestProvider;
import com.apple.android.music.playback.TestSupport;
import com.apple.android.music.playback.environment.EnvironmentFactory;
import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.environment.cache.AssetCache;
import com.apple.android.music.playback.model.PlayerQueueItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackQueueManagerTest {

    private Context context;
    private PlaybackEnvironment env;
    private HandlerThread appThread;
    private Handler appHandler;
    /**
     * Every manager made by newManager, so tearDown reaches even those a test never shuts down
     * itself.
     */
    private final List<PlaybackQueueManager> managers = new ArrayList<>();
    /**
     * Listener calls can arrive from the app thread while the test thread reads or clears the log,
     * hence the synchronized list; each entry is the callback name followed by its int arguments,
     * as in "added 1 1 5".
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        context = TestSupport.context();
        // One environment per test, shared by every manager the test makes, which is what lets a
        // second manager restore the first one's saved queue.
        env = EnvironmentFactory.create(context);
        appThread = new HandlerThread("app");
        appThread.start();
        appHandler = new Handler(appThread.getLooper());
    }

    @After
    public void tearDown() {
        for (PlaybackQueueManager manager : managers) {
            manager.shutdown();
        }
        appThread.quit();
    }

    private PlaybackQueueManager newManager() {
        // The same app handler is passed for both handler parameters.
        PlaybackQueueManager manager = new PlaybackQueueManager(env, new AssetCache(env), appHandler, appHandler);
        // One listener per manager records every callback; error entries keep only the exception's
        // simple class name so tests can match on its type.
        manager.addListener(new PlaybackQueue.Listener() {
            @Override
            public void onQueueInitialized(PlaybackQueue queue, int insertionType) {
                events.add("initialized " + insertionType);
            }

            @Override
            public void onQueueChanged(PlaybackQueue queue, int insertionType) {
                events.add("changed " + insertionType);
            }

            @Override
            public void onItemsAdded(PlaybackQueue queue, int playbackType, int insertionType, int providerType) {
                events.add("added " + playbackType + " " + insertionType + " " + providerType);
            }

            @Override
            public void onRepeatModeChanged(PlaybackQueue queue, int repeatMode) {
                events.add("repeat " + repeatMode);
            }

            @Override
            public void onShuffleModeChanged(PlaybackQueue queue, int shuffleMode) {
                events.add("shuffle " + shuffleMode);
            }

            @Override
            public void onQueueReloaded(PlaybackQueue queue) {
                events.add("reloaded");
            }

            @Override
            public void onProviderLoadError(PlaybackQueue queue, PlaybackQueueItemProvider provider, Exception error) {
                events.add("provider error " + error.getClass().getSimpleName());
            }

            @Override
            public void onQueueError(PlaybackQueue queue, Exception error) {
                events.add("queue error " + error.getClass().getSimpleName());
            }
        });
        managers.add(manager);
        return manager;
    }

    /** Lets the manager's thread and the app's thread run until both are idle. */
    private void settle(PlaybackQueueManager manager) throws Exception {
        // Reads the private field named handler by reflection to reach the looper the manager
        // works on; renaming that field makes every settle throw NoSuchFieldException.
        Field field = PlaybackQueueManager.class.getDeclaredField("handler");
        field.setAccessible(true);
        Looper work = ((Handler) field.get(manager)).getLooper();
        // Four rounds, each a 20 ms sleep and then an idle of both loopers, because a task run on
        // one looper may post follow-up work to the other that a single pass would miss.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(20);
            shadowOf(work).idle();
            shadowOf(appThread.getLooper()).idle();
        }
    }

    /**
     * Returns the same manager so a test can create and fill one in a single expression.
     */
    private PlaybackQueueManager add(PlaybackQueueManager manager, TestProvider provider, int insertionType) throws Exception {
        manager.addItems(provider, insertionType);
        settle(manager);
        return manager;
    }

    /**
     * Reads playback ids by position from 0 up to getQueueSize, so the list follows the queue's
     * present order, shuffled or not.
     */
    private static List<String> ids(PlaybackQueue queue) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < queue.getQueueSize(); i++) {
            ids.add(queue.getItemAt(i).getItem().getPlaybackId());
        }
        return ids;
    }

    @Test
    public void replacesAndAppendsWithListenersTold() throws Exception {
        // Type 1 into an empty manager starts at index 0 and also reports shuffle and repeat mode
        // 0; containsAll ignores the order of these events.
        PlaybackQueueManager queue = add(newManager(), new TestProvider("a", "b", "c"), 1);
        assertEquals(List.of("a", "b", "c"), ids(queue));
        assertEquals(0, queue.getCurrentIndex());
        assertTrue(events.containsAll(List.of("added 1 1 5", "initialized 1", "shuffle 0", "repeat 0")));

        // Clearing first lets the equality check below cover exactly the events of the type 2
        // addition, in their order.
        events.clear();
        add(queue, new TestProvider("d", "e"), 2);
        assertEquals(List.of("a", "b", "c", "d", "e"), ids(queue));
        assertEquals(List.of("added 1 2 5", "reloaded", "changed 2"), events);
        // The upcoming items leave out the current item, a at index 0.
        assertEquals(List.of("b", "c", "d", "e"), idsOf(queue.getUpcomingItems()));
    }

    private static List<String> idsOf(List<PlayerQueueItem> items) {
        List<String> ids = new ArrayList<>();
        for (PlayerQueueItem item : items) {
            ids.add(item.getItem().getPlaybackId());
        }
        return ids;
    }

    @Test
    public void insertsAfterAtAndInPlaceOfTheCurrentItem() throws Exception {
        PlaybackQueueManager queue = add(newManager(), new TestProvider("a", "b", "c"), 1);
        // With b current at index 1, type 3 puts x right after it and type 4 puts y right before
        // it; the later assertions imply b then sits at index 2.
        queue.setCurrentIndex(1);
        add(queue, new TestProvider("x"), 3);
        assertEquals(List.of("a", "b", "x", "c"), ids(queue));
        add(queue, new TestProvider("y"), 4);
        assertEquals(List.of("a", "y", "b", "x", "c"), ids(queue));

        // Type 6 inserts p and q at the current position, index 2, and the provider's startIndex 1
        // makes q current: 2 + 1 = 3.
        TestProvider atCurrent = new TestProvider("p", "q");
        atCurrent.startIndex = 1;
        add(queue, atCurrent, 6);
        assertEquals(List.of("a", "y", "p", "q", "b", "x", "c"), ids(queue));
        assertEquals(3, queue.getCurrentIndex());

        // replacedId belongs to q; after type 7 replaces the queue with r and s,
        // findIndexOfQueueId still maps it to index 0 while getIndexOfQueueId no longer finds it.
        long replacedId = queue.getQueueIdAt(3);
        add(queue, new TestProvider("r", "s"), 7);
        assertEquals(List.of("r", "s"), ids(queue));
        assertEquals(0, queue.findIndexOfQueueId(replacedId));
        assertEquals(-1, queue.getIndexOfQueueId(replacedId));

        // After a type 5 addition the old id maps nowhere, not even through findIndexOfQueueId.
        add(queue, new TestProvider("t"), 5);
        assertEquals(List.of("t"), ids(queue));
        assertEquals(-1, queue.findIndexOfQueueId(replacedId));
    }

    @Test
    public void shufflesFromTheCurrentItemAndRestoresProviderOrder() throws Exception {
        // With shuffle requested and startIndex 3, the queue is expected to open shuffled with
        // item "3" moved to index 0 as the current item; the sorted copy only checks that all six
        // ids are still there, once each.
        TestProvider provider = new TestProvider("0", "1", "2", "3", "4", "5");
        provider.requestedShuffleMode = 1;
        provider.startIndex = 3;
        PlaybackQueueManager queue = add(newManager(), provider, 1);
        assertEquals(1, queue.getShuffleMode());
        assertEquals(0, queue.getCurrentIndex());
        assertEquals("3", queue.getItemAt(0).getItem().getPlaybackId());
        List<String> shuffled = new ArrayList<>(ids(queue));
        Collections.sort(shuffled);
        assertEquals(List.of("0", "1", "2", "3", "4", "5"), shuffled);

        // Turning shuffle off restores provider order and keeps "3" current, so the current index
        // goes from 0 to 3.
        queue.setShuffleMode(0);
        settle(queue);
        assertEquals(List.of("0", "1", "2", "3", "4", "5"), ids(queue));
        assertEquals(3, queue.getCurrentIndex());
        assertEquals(0, queue.getShuffleMode());

        // Shuffling again moves the current item back to index 0.
        queue.setShuffleMode(1);
        settle(queue);
        assertEquals("3", queue.getItemAt(queue.getCurrentIndex()).getItem().getPlaybackId());
        assertEquals(0, queue.getCurrentIndex());
        assertTrue(events.contains("shuffle 1"));
    }

    @Test
    public void removesAndMovesOnlyOtherItemsOfAnEditableQueue() throws Exception {
        PlaybackQueueManager queue = add(newManager(), new TestProvider("a", "b", "c", "d"), 1);
        // Removing the current item a is expected to be ignored, while c at index 2 is removed;
        // both calls are made before a single settle.
        queue.removeItem(queue.getQueueIdAt(0));
        queue.removeItem(queue.getQueueIdAt(2));
        settle(queue);
        assertEquals(List.of("a", "b", "d"), ids(queue));

        // Only the final order is asserted: d ends before b, and the current item a stays first.
        queue.moveItem(queue.getQueueIdAt(2), queue.getQueueIdAt(1), 1);
        queue.moveItem(queue.getQueueIdAt(1), queue.getQueueIdAt(0), 1);
        settle(queue);
        assertEquals(List.of("a", "d", "b"), ids(queue));

        // A dynamic provider replaces the queue, and removing z from it is expected to have no
        // effect.
        TestProvider dynamic = new TestProvider("x", "y", "z");
        dynamic.dynamic = true;
        add(queue, dynamic, 1);
        queue.removeItem(queue.getQueueIdAt(2));
        settle(queue);
        assertEquals(List.of("x", "y", "z"), ids(queue));
    }

    @Test
    public void editsAroundTheCurrentItemKeepItCurrentAndSaved() throws Exception {
        // Trace: d, e, f with startIndex 1 makes e current; type 4 puts i before e, giving d, i,
        // e, f with current index 2; removing d gives i, e, f; moving i relative to f with type 1
        // gives e, f, i, leaving e current at index 0.
        TestProvider provider = new TestProvider("d", "e", "f");
        provider.startIndex = 1;
        PlaybackQueueManager queue = add(newManager(), provider, 1);
        add(queue, new TestProvider("i"), 4);
        assertEquals(2, queue.getCurrentIndex());
        queue.removeItem(queue.getQueueIdAt(0));
        settle(queue);
        queue.moveItem(queue.getQueueIdAt(0), queue.getQueueIdAt(2), 1);
        settle(queue);
        assertEquals(List.of("e", "f", "i"), ids(queue));
        assertEquals(0, queue.getCurrentIndex());
        // A fresh manager on the same environment is expected to restore current index 0 from the
        // edited queue saved at shutdown.
        queue.shutdown();

        PlaybackQueueManager restored = newManager();
        restored.restoreState();
        settle(restored);
        assertEquals(0, restored.getCurrentIndex());
    }

    @Test
    public void repeatAndNavigationSkipUnplayableItems() throws Exception {
        // a playable, b unplayable, c playable, d explicit; with explicit_allowed false, d is
        // skipped like b, so only a (index 0) and c (index 2) can be reached.
        TestProvider provider = new TestProvider("a", "b", "c", "d");
        provider.items.get(1).playable = false;
        provider.items.get(3).explicit = true;
        TestSupport.settings(context).putBoolean("explicit_allowed", false).commit();
        PlaybackQueueManager queue = add(newManager(), provider, 1);

        // Without repeat the searches stop at the ends: nothing follows c and nothing precedes a.
        assertEquals(2, queue.getNextIndex(0));
        assertEquals(-1, queue.getNextIndex(2));
        assertEquals(0, queue.getPreviousIndex(2));
        assertEquals(-1, queue.getPreviousIndex(0));
        assertEquals(List.of("c"), idsOf(queue.getUpcomingItems()));

        // Repeat mode 2 makes the searches wrap from c to a and from a to c, and
        // getNextPlaybackIndex from c also gives a; under mode 1 it stays on c.
        queue.setRepeatMode(2);
        settle(queue);
        assertEquals(2, queue.getRepeatMode());
        assertEquals(0, queue.getNextIndex(2));
        assertEquals(2, queue.getPreviousIndex(0));
        assertEquals(0, queue.getNextPlaybackIndex(2));

        queue.setRepeatMode(1);
        settle(queue);
        assertEquals(2, queue.getNextPlaybackIndex(2));
        assertTrue(events.containsAll(List.of("repeat 2", "repeat 1")));

        // With a and c now unplayable as well, nothing is playable under repeat mode 1, so a
        // search that kept cycling would never return.
        provider.items.get(0).playable = false;
        provider.items.get(2).playable = false;
        // A FutureTask on a daemon thread, read with a 5 second timeout, turns a search that never
        // ends into a TimeoutException instead of a hung test, and the daemon flag keeps that
        // thread from holding the JVM open.
        FutureTask<List<Integer>> search = new FutureTask<>(() -> List.of(queue.getNextIndex(2), queue.getPreviousIndex(2)));
        Thread searcher = new Thread(search);
        searcher.setDaemon(true);
        searcher.start();
        try {
            assertEquals("with repeat and nothing playable the search ends", List.of(-1, -1), search.get(5, TimeUnit.SECONDS));
        } finally {
            provider.items.get(0).playable = true; // ends a search that would hold the queue's lock
        }
    }

    @Test
    public void errorsReachTheListeners() throws Exception {
        // A queue whose only item is unplayable is expected to report EmptyQueueException.
        TestProvider unplayable = new TestProvider("a");
        unplayable.items.get(0).playable = false;
        PlaybackQueueManager queue = add(newManager(), unplayable, 1);
        assertTrue(events.contains("queue error EmptyQueueException"));

        // Appending d to b, c gives b, c, d; the later type 1 addition of e is expected to fail
        // with QueueErrorException and leave that queue unchanged.
        add(queue, new TestProvider("b", "c"), 1);
        add(queue, new TestProvider("d"), 2);
        add(queue, new TestProvider("e"), 1);
        assertTrue(events.contains("queue error QueueErrorException"));
        assertEquals(List.of("b", "c", "d"), ids(queue));

        // With failPrepare set, the test expects a provider error of type IOException.
        TestProvider failing = new TestProvider("f");
        failing.failPrepare = true;
        add(queue, failing, 2);
        assertTrue(events.contains("provider error IOException"));

        // Once the Robolectric shadow has no active network, a type 5 addition is expected to give
        // a CaptivePortalException provider error and keep b, c, d.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        add(queue, new TestProvider("g"), 5);
        assertTrue(events.contains("provider error CaptivePortalException"));
        assertEquals(List.of("b", "c", "d"), ids(queue));
    }

    @Test
    public void savedQueueIsRestoredByANewManager() throws Exception {
        // Saved with b current through startIndex 1 and with repeat mode 2; a new manager on the
        // same environment must bring back the items, index 1 and mode 2.
        TestProvider provider = new TestProvider("a", "b", "c");
        provider.startIndex = 1;
        PlaybackQueueManager queue = add(newManager(), provider, 1);
        queue.setRepeatMode(2);
        settle(queue);
        queue.shutdown();

        // Clearing the log leaves only the restored manager's events for containsAll.
        events.clear();
        PlaybackQueueManager restored = newManager();
        restored.restoreState();
        settle(restored);
        assertEquals(List.of("a", "b", "c"), ids(restored));
        assertEquals(1, restored.getCurrentIndex());
        assertEquals(2, restored.getRepeatMode());
        assertTrue(events.containsAll(List.of("initialized 1", "repeat 2")));
    }

    @Test
    public void missingOrUnreadableSaveLeavesAnEmptyQueue() throws Exception {
        // With nothing saved in this environment, restoreState is expected to leave an empty queue
        // with current index -1, checked without settle; onUserQueueChanged with an empty list
        // must not throw.
        PlaybackQueueManager queue = newManager();
        queue.restoreState();
        assertEquals(0, queue.getQueueSize());
        assertEquals(-1, queue.getCurrentIndex());
        queue.onUserQueueChanged(Collections.emptyList());

        // Three arbitrary bytes in the queue_items and queue_properties files under getQueueDir
        // make the save unreadable; restore must still give an empty queue that accepts a type 2
        // addition.
        Files.write(new File(env.getQueueDir(), "queue_items").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(env.getQueueDir(), "queue_properties").toPath(), new byte[]{1, 2, 3});
        PlaybackQueueManager unreadable = newManager();
        unreadable.restoreState();
        assertEquals(0, unreadable.getQueueSize());
        add(unreadable, new TestProvider("a"), 2);
        assertEquals(List.of("a"), ids(unreadable));
    }

    @Test
    public void restoreFinishedBeforeTheCallerWaitsDoesNotStall() throws Exception {
        PlaybackQueueManager queue = newManager();
        // The handler field is swapped for one whose sendMessageAtTime runs handleMessage at once
        // on the sending thread; Android's Handler routes its send and post calls through
        // sendMessageAtTime, so the restore finishes before restoreState can begin waiting.
        Field field = PlaybackQueueManager.class.getDeclaredField("handler");
        field.setAccessible(true);
        // a work thread so fast that the restore is done before the post returns
        field.set(queue, new Handler(((Handler) field.get(queue)).getLooper(), queue) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                return queue.handleMessage(msg);
            }
        });
        // restoreState runs on its own thread, so a caller that waits for a restore that has
        // already finished shows up as a thread still alive after the 1 second join rather than as
        // a hung test.
        Thread caller = new Thread(queue::restoreState);
        caller.start();
        caller.join(1000);
        assertFalse(caller.isAlive());
    }
}
