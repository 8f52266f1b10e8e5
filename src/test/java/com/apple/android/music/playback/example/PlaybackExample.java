/*
 * Runs one playback session end to end under Robolectric. It generates three silent WAV files
 * served by StoreServer, registers their durations with ShadowMediaPlayer, points the primary
 * store at the server, and builds a controller on the main looper. It then drives prepare, skip,
 * pause, seek and play while the listener prints each change. The main looper only advances when
 * the test idles it, so every controller call is followed by runUntil to move looper time forward
 * until the expected state holds.
 */
package com.apple.android.music.playback.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apple.android.music.playback.TestProvider;
import com.apple.android.music.playback.controller.MediaPlayerController;
import com.apple.android.music.playback.controller.MediaPlayerControllerFactory;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.settings.NetworkMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import store.StoreServer;

/**
 * The README's example: an app plays a queue of three generated WAV files from the store
 * stand-in, under Robolectric, and prints what its listener hears.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File media = Files.createTempDirectory("media").toFile();
        StoreServer store = new StoreServer(media, 0);
        store.start();
        for (int id = 1; id <= 3; id++) {
            File wav = new File(media, id + ".wav");
            // 8000 Hz, 8-bit, mono, signed, little-endian, so one byte is one frame.
            AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
            // id 1 gives 16000 bytes, id 2 gives 24000 and id 3 gives 32000.
            byte[] silence = new byte[8000 * (id + 1)];
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, silence.length),
                    AudioFileFormat.Type.WAVE, wav);
            AudioInputStream read = AudioSystem.getAudioInputStream(wav);
            // For id 1: 1000 * 16000 / 8000 = 2000 ms; ids 2 and 3 give 3000 and 4000 ms.
            int durationMs = (int) (1000 * read.getFrameLength() / read.getFormat().getFrameRate());
            read.close();
            // ShadowMediaPlayer reports a duration only for data sources registered with it, keyed
            // here by the server URL of each file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(store.getBaseUrl() + "/media/" + wav.getName()),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            System.out.println("generated " + wav.getName() + ", " + durationMs + " ms");
        }
        // The server URL and the captive portal flag go into NetworkMonitor's preference file
        // before the controller is created.
        context.getSharedPreferences(NetworkMonitor.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("primary_store", store.getBaseUrl()).putBoolean("skip_captive_portal_check", true).commit();

        MediaPlayerController controller = MediaPlayerControllerFactory.create(context, new Handler(Looper.getMainLooper()));
        controller.addListener(new MediaPlayerController.Listener() {
            @Override
            public void onPlaybackStateChanged(MediaPlayerController c, int oldState, int newState) {
                System.out.println("state " + oldState + " -> " + newState);
            }

            @Override
            public void onCurrentItemChanged(MediaPlayerController c, PlayerQueueItem previous, PlayerQueueItem current) {
                System.out.println("now playing " + current.getItem().getTitle());
            }

            @Override
            public void onItemEnded(MediaPlayerController c, PlayerQueueItem item, long elapsedMs) {
                System.out.println("ended " + item.getItem().getTitle() + " after " + elapsedMs + " ms");
            }

            @Override
            public void onPlaybackError(MediaPlayerController c, MediaPlayerException error) {
                System.out.println("error " + error.getMessage());
            }
        });

        // The provider ids "1", "2" and "3" match the generated file names.
        controller.prepare(new TestProvider("1", "2", "3"), true);
        runUntil(() -> controller.getPlaybackState() == 1);
        controller.skipToNextItem();
        // Waits until the second item, index 1, reports a positive duration.
        runUntil(() -> controller.getPlaybackQueueIndex() == 1 && controller.getDuration() > 0);
        controller.pause();
        runUntil(() -> controller.getPlaybackState() == 2);
        // 1000 ms lies inside the second item's 3000 ms.
        controller.seekToPosition(1000);
        runUntil(() -> controller.getCurrentPosition() == 1000);
        System.out.println("paused at " + controller.getCurrentPosition() + " of " + controller.getDuration() + " ms");
        controller.play();
        runUntil(() -> controller.getPlaybackState() == 0);
        // The controller is released before the server is stopped.
        controller.release();
        store.stop();
    }

    /** Lets playback time pass on the app's looper until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds, each sleeping 2 ms of real time and advancing the looper 20 ms,
        // which is about 40 s of looper time; if the condition never holds, the loop just ends
        // without failing.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The final idle runs any tasks due at the current looper time.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
