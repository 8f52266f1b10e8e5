/*
 * Drives a full controller on the Robolectric main looper against a local StoreServer. setUp
 * writes four one-byte mp3 files and registers fake player media for each URL: items 1 and 2 last
 * one second, 3 and 4 a minute, and 4 fails 100 ms in. newController records every listener call
 * as a short string in events, and tearDown releases the controller. Tests issue commands, then
 * await advances the looper until events or getters match. They cover transport, item endings,
 * repeat, queue edits, audio focus, errors, state restore and the media session.
 */
package com.apple.android.music.playback.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import com.apple.android.music.playback.TestProvider;
import com.apple.android.music.playback.TestSupport;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlayerQueueItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private StoreServer store;
    private final List<MediaPlayerController> controllers = new ArrayList<>();
    /**
     * Strings such as "state 0>1" or "current 1>2", checked with contains, so assertions do not
     * depend on the exact order of unrelated events.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        context = TestSupport.context();
        File media = folder.newFolder("media");
        store = new StoreServer(media, 0);
        store.start();
        for (int id = 1; id <= 4; id++) {
            Files.write(new File(media, id + ".mp3").toPath(), new byte[]{(byte) id});
            // Items 1 and 2 end after 1 s, which keeps the end-of-item tests short; 3 and 4 last
            // 60 s, so they are still playing while a test acts.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(id >= 3 ? 60_000 : 1_000, 0);
            if (id == 4) {
                // The what and extra codes 1 and -1004 reappear in the error message
                // errorsReachTheListener waits for.
                info.scheduleErrorAtOffset(100, 1, -1004);
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(store.getBaseUrl() + "/media/" + id + ".mp3"), info);
        }
        // No cache_quota is written, so under the default of 0 there is no asset cache and items
        // come from the store.
        TestSupport.settings(context).putString("primary_store", store.getBaseUrl())
                .putBoolean("skip_captive_portal_check", true).commit();
    }

    @After
    public void tearDown() {
        for (MediaPlayerController controller : controllers) {
            // Released in tearDown so no controller outlives its test.
            controller.release();
        }
        store.stop();
    }

    private MediaPlayerController newController() {
        // Controllers run on the main looper, which under Robolectric advances only when a test
        // idles it.
        MediaPlayerController controller = MediaPlayerControllerFactory.create(context, new Handler(Looper.getMainLooper()));
        controller.addListener(new MediaPlayerController.Listener() {
            @Override
            public void onPlaybackStateChanged(MediaPlayerController c, int oldState, int newState) {
                events.add("state " + oldState + ">" + newState);
            }

            @Override
            public void onCurrentItemChanged(MediaPlayerController c, PlayerQueueItem previous, PlayerQueueItem current) {
                // A null previous item, as for a new queue, prints only the current id, e.g.
                // "current 3"; a change prints "current 1>2".
                events.add("current " + (previous == null ? "" : previous.getItem().getPlaybackId() + ">")
                        + current.getItem().getPlaybackId());
            }

            @Override
            public void onPlaybackQueueChanged(MediaPlayerController c, List<PlayerQueueItem> items) {
                events.add("queue " + items.size());
            }

            @Override
            public void onPlaybackQueueItemsAdded(MediaPlayerController c, int reason, int position, int count) {
                events.add("added " + position + " " + count);
            }

            @Override
            public void onPlaybackRepeatModeChanged(MediaPlayerController c, int repeatMode) {
                events.add("repeat " + repeatMode);
            }

            @Override
            public void onPlaybackShuffleModeChanged(MediaPlayerController c, int shuffleMode) {
                events.add("shuffle " + shuffleMode);
            }

            @Override
            public void onItemEnded(MediaPlayerController c, PlayerQueueItem item, long elapsedMs) {
                events.add("ended " + item.getItem().getPlaybackId());
            }

            @Override
            public void onPlaybackError(MediaPlayerController c, MediaPlayerException error) {
                events.add("error " + error.getMessage());
            }

            @Override
            public void onPlayerStateRestored(MediaPlayerController c) {
                events.add("restored");
            }
        });
        controllers.add(controller);
        return controller;
    }

    /** Runs the app's looper, a little playback time at a time, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 5 ms real sleep, which lets background threads run, plus 10 ms of
        // looper time: about 1.5 s of real time and 3 s of simulated time before failing with the
        // events heard so far.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("timed out; heard " + events, condition.getAsBoolean());
    }

    private MediaPlayerController playing(String... ids) throws InterruptedException {
        MediaPlayerController controller = newController();
        controller.prepare(new TestProvider(ids), true);
        // State 1 is playing here; the commands below show 2 as paused and 0 as stopped.
        await(() -> controller.getPlaybackState() == 1);
        return controller;
    }

    /**
     * Reads a private field declared on the object's own class only, not an inherited one; used to
     * reach the engine's player and the session.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static String currentId(MediaPlayerController controller) {
        return controller.getCurrentItem().getItem().getPlaybackId();
    }

    @Test
    public void preparePlaysTheQueueFromTheStore() throws Exception {
        MediaPlayerController controller = playing("1", "2", "3");
        await(() -> events.containsAll(List.of("current 1", "state 0>1", "queue 3", "added 1 3")));
        assertEquals(3, controller.getPlaybackQueueItemCount());
        assertEquals(0, controller.getPlaybackQueueIndex());
        assertEquals("1", currentId(controller));
        assertEquals(1_000, controller.getDuration());
        assertTrue(controller.getCurrentPosition() >= 0);
        assertEquals("provider-1", controller.getCurrentContainerStoreId());
        assertEquals(5, controller.getCurrentContainerType());
        assertTrue(controller.canSkipToNextItem() && controller.canSeek() && controller.canEditPlaybackQueue());
        assertFalse(controller.canSkipToPreviousItem());
        // Playing holds a wake lock; transportCommandsAndGettersAgree checks that pausing releases
        // it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void transportCommandsAndGettersAgree() throws Exception {
        MediaPlayerController controller = playing("1", "2", "3");
        controller.pause();
        await(() -> controller.getPlaybackState() == 2);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.seekToPosition(500);
        // Seeking completes on the looper, so the position is polled rather than read straight
        // after the call.
        await(() -> controller.getCurrentPosition() == 500);
        controller.play();
        await(() -> controller.getPlaybackState() == 1);

        controller.skipToNextItem();
        await(() -> controller.getPlaybackQueueIndex() == 1 && controller.getPlaybackState() == 1);
        assertEquals(1, controller.getCurrentContainerIndex());
        controller.skipToPreviousItem();
        await(() -> controller.getPlaybackQueueIndex() == 0);
        controller.skipToQueueItemWithId(controller.getQueueItems().get(2).getPlaybackQueueId());
        await(() -> "3".equals(currentId(controller)));
        controller.stop();
        await(() -> controller.getPlaybackState() == 0);
        // After stop there is no duration, reported as -1.
        assertEquals(-1, controller.getDuration());
    }

    @Test
    public void itemEndsReportAndMoveOnUntilTheLastStops() throws Exception {
        TestProvider provider = new TestProvider("1", "2");
        MediaPlayerController controller = newController();
        controller.prepare(provider, true);
        // Items 1 and 2 end after 1 s each with no repeat, so playback moves on, then stops after
        // the last; "state 1>0" marks that stop.
        await(() -> events.contains("state 1>0"));
        assertTrue(events.containsAll(List.of("ended 1", "current 1>2", "ended 2")));
        // One report per ended item, handed to the provider.
        assertEquals(2, provider.reports.size());
        assertTrue(provider.reports.get(0).isEnded());

        // Play events are also written to an SQLite database in the app's database directory, one
        // row per ended item.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("com.apple.android.music.events.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, android.database.DatabaseUtils.queryNumEntries(db, "play_event"));
        db.close();
    }

    @Test
    public void aNewQueueHasNoPreviousItem() throws Exception {
        MediaPlayerController controller = playing("1", "2");
        // Preparing a new provider while playing: the first current event for the new queue
        // carries no previous item.
        controller.prepare(new TestProvider("3"), 5, true);
        await(() -> events.contains("current 3"));
    }

    @Test
    public void repeatOneReplaysAndRepeatAllWraps() throws Exception {
        MediaPlayerController controller = playing("1", "2");
        controller.setRepeatMode(1);
        await(() -> events.contains("repeat 1"));
        // Cleared after "repeat 1" so the counts below cover only what happens from here.
        events.clear();
        // With repeat one, item 1 ends twice without moving on to item 2.
        await(() -> events.size() > 3 && Collections.frequency(events, "ended 1") == 2);
        assertFalse(events.contains("current 1>2"));

        controller.setRepeatMode(2);
        // Repeat all: after item 2 ends, playback wraps back to item 1, which reaches its third
        // ending, and keeps playing.
        await(() -> events.contains("ended 2") && Collections.frequency(events, "ended 1") == 3);
        assertEquals(1, controller.getPlaybackState());
    }

    @Test
    public void queueEditsComeBackAsEvents() throws Exception {
        MediaPlayerController controller = newController();
        // false builds the queue without starting playback, so the state stays 0 through every
        // edit.
        controller.prepare(new TestProvider("1", "2", "3"), false);
        await(() -> controller.getPlaybackQueueItemCount() == 3);
        controller.addQueueItems(new TestProvider("4"), 2);
        await(() -> controller.getPlaybackQueueItemCount() == 4 && events.contains("added 2 4"));
        List<PlayerQueueItem> items = controller.getQueueItems();
        controller.removeQueueItemWithId(items.get(1).getPlaybackQueueId());
        await(() -> controller.getPlaybackQueueItemCount() == 3);
        // items still holds the queue as it was before the removal, so its indexes no longer match
        // the live queue.
        controller.moveQueueItemWithId(items.get(3).getPlaybackQueueId(), items.get(2).getPlaybackQueueId(), 2);
        await(() -> "4".equals(controller.getQueueItems().get(1).getItem().getPlaybackId()));
        controller.setRepeatMode(2);
        controller.setShuffleMode(1);
        await(() -> events.containsAll(List.of("repeat 2", "shuffle 1")));
        assertEquals(0, controller.getPlaybackState());
    }

    @Test
    public void audioFocusPausesResumesAndDucks() throws Exception {
        MediaPlayerController controller = playing("3");
        // Takes the listener the controller registered with the shadow AudioManager, so the test
        // can send focus changes directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        MediaPlayer player = (MediaPlayer) field(field(controller, "playbackEngine"), "player");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Losing focus with ducking allowed lowers the player volume to 0.2 rather than pausing.
        await(() -> shadowOf(player).getLeftVolume() == 0.2f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        await(() -> controller.getPlaybackState() == 2);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus after a transient loss resumes playback and restores full volume.
        await(() -> controller.getPlaybackState() == 1 && shadowOf(player).getLeftVolume() == 1.0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        await(() -> controller.getPlaybackState() == 2);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // After a permanent loss, regaining focus must not resume; the short sleep gives a wrong
        // resume time to show up.
        Thread.sleep(50);
        assertEquals(2, controller.getPlaybackState());
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        MediaPlayerController controller = playing("4");
        // The message carries the what and extra codes scheduled in setUp.
        await(() -> events.contains("error Player error 1, -1004"));
        assertEquals(0, controller.getPlaybackState());

        controller.prepare(new TestProvider("99"), true);
        // A store lookup failure for an unknown id surfaces as a playback error with the
        // requester's code and message.
        await(() -> events.contains("error Asset unavailable: 2024 No asset for id 99"));

        controller.prepare(new TestProvider("1", "2"), false);
        await(() -> controller.getPlaybackQueueItemCount() == 2);
        controller.addQueueItems(new TestProvider("3"), 2);
        await(() -> controller.getPlaybackQueueItemCount() == 3);
        controller.prepare(new TestProvider("2"), false);
        await(() -> events.contains("error Queue error"));
    }

    @Test
    public void newControllerRestoresTheSavedQueue() throws Exception {
        // The first controller plays, moves to item 2 and pauses; a second controller created
        // afterwards must reload that state.
        MediaPlayerController first = playing("1", "2", "3");
        first.skipToNextItem();
        await(() -> first.getPlaybackQueueIndex() == 1);
        first.pause();
        await(() -> first.getPlaybackState() == 2);

        // No prepare call: the queue and current item 2 come only from the restore.
        MediaPlayerController second = newController();
        await(() -> events.contains("restored"));
        assertEquals(3, second.getPlaybackQueueItemCount());
        assertEquals("2", currentId(second));
    }

    @Test
    public void sessionIsActiveWhilePlayingAndCommandsTheController() throws Exception {
        MediaPlayerController controller = playing("3");
        // The controller's sessionNotifier field is its MediaSession.Callback; calling it directly
        // acts like a media button command.
        MediaSession.Callback transport = (MediaSession.Callback) field(controller, "sessionNotifier");
        MediaSession session = (MediaSession) field(transport, "session");
        // The session is active only while playing: pause and stop deactivate it, and play
        // reactivates it.
        assertTrue(session.isActive());
        transport.onPause();
        await(() -> controller.getPlaybackState() == 2);
        assertFalse(session.isActive());
        transport.onPlay();
        await(() -> controller.getPlaybackState() == 1 && session.isActive());
        transport.onStop();
        await(() -> controller.getPlaybackState() == 0 && !session.isActive());
    }
}
