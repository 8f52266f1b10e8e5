/*
 * Test double for a queue item provider built from item ids. Its public fields let a test set the
 * start index, shuffle modes and dynamic flag, or make preparation fail. prepare counts each call,
 * then hops to the given executor and from there posts to the given handler. The listener is
 * therefore told on the handler's thread and never inside prepare itself. Playback reports are
 * collected in a list a test can inspect.
 */
package com.apple.android.music.playback;

import android.os.Handler;

import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.queue.PlaybackQueue;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;
import com.apple.android.music.playback.reporting.PlaybackReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The app's provider: prepares on the given executor and answers on the given handler.
 */
public final class TestProvider implements PlaybackQueueItemProvider {

    public final List<TestItem> items = new ArrayList<>();
    /**
     * -1 until the queue assigns an id through setId.
     */
    public int id = -1;
    public int startIndex = -1;
    public boolean dynamic;
    public int preferredShuffleMode;
    public int requestedShuffleMode = -1;
    public boolean failPrepare;
    /**
     * Java serialization skips transient fields; reportPlayback rebuilds the list if it comes back
     * null.
     */
    public transient List<PlaybackReport> reports = new ArrayList<>();
    public transient int prepareCount;

    public TestProvider(String... ids) {
        for (String itemId : ids) {
            items.add(new TestItem(itemId));
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getIdentifier() {
        // Built from the first item, so a provider with no items throws here. With items "1" and
        // "2" it is provider-1, which the controller test reads back as the container store id.
        return "provider-" + items.get(0).id;
    }

    @Override
    public int getProviderType() {
        // The container type the controller test expects back as 5.
        return 5;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public PlayerMediaItem getMediaItem(int index) {
        // Out-of-range indexes give null rather than an exception.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public boolean isDynamic() {
        return dynamic;
    }

    @Override
    public int getPreferredShuffleMode() {
        return preferredShuffleMode;
    }

    @Override
    public int getRequestedShuffleMode() {
        return requestedShuffleMode;
    }

    @Override
    public void setRequestedShuffleMode(int shuffleMode) {
        requestedShuffleMode = shuffleMode;
    }

    @Override
    public boolean supportsInsertionType(int insertionType) {
        return true;
    }

    @Override
    public void prepare(PlaybackQueue queue, PlaybackEnvironment environment, ExecutorService executor, Handler handler,
            Listener listener) {
        prepareCount++;
        // Two hops: the executor thread only posts, so the outcome is decided when the handler
        // runs, using failPrepare as it is at that time.
        executor.execute(() -> handler.post(() -> {
            if (failPrepare) {
                listener.onProviderError(this, new IOException("provider failed"));
            } else {
                listener.onProviderPrepared(this);
            }
        }));
    }

    @Override
    public void reportPlayback(PlaybackReport report, int index) {
        if (reports == null) {
            reports = new ArrayList<>();
        }
        reports.add(report);
    }

    @Override
    public void release(boolean removeItems) {
    }
}
