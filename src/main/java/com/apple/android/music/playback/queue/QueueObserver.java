/*
 * Saves the queue's items and its properties separately, each call rewriting its whole file
 * through Java serialization. restore reads both back, items first, before telling the queue it is
 * done.
 */
package com.apple.android.music.playback.queue;

import com.apple.android.music.playback.environment.PlaybackEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves the queue's items and properties to two files in the environment's queue directory, and
 * reads them back.
 */
final class QueueObserver {

    private static final String ITEMS_FILE = "queue_items";
    private static final String PROPERTIES_FILE = "queue_properties";

    private final PlaybackEnvironment environment;
    private final PlaybackQueueManager queue;

    QueueObserver(PlaybackEnvironment environment, PlaybackQueueManager queue) {
        this.environment = environment;
        this.queue = queue;
    }

    void onQueueItemsChanged() {
        // FileOutputStream truncates the file when it opens it, so a write that fails part-way
        // leaves a partial file, which restore later fails to read and so resets the queue.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(environment.getQueueDir(), ITEMS_FILE)))) {
            queue.writeQueueItems(out);
        } catch (IOException e) {
            // Saved again on the queue's next change.
        }
    }

    void onQueuePropertiesChanged() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(environment.getQueueDir(), PROPERTIES_FILE)))) {
            queue.writeQueueProperties(out);
        } catch (IOException e) {
            // Saved again on the queue's next change.
        }
    }

    /**
     * Missing or unreadable files reset the queue to empty.
     */
    void restore() {
        File dir = environment.getQueueDir();
        // If either file is missing, opening it throws before anything is read, so the queue is
        // reset rather than half restored.
        try (ObjectInputStream items = new ObjectInputStream(new FileInputStream(new File(dir, ITEMS_FILE)));
             ObjectInputStream properties = new ObjectInputStream(new FileInputStream(new File(dir, PROPERTIES_FILE)))) {
            queue.readQueueItems(items);
            queue.readQueueProperties(properties);
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            queue.resetState(e);
            return;
        }
        // Runs only after both reads have succeeded and both files are closed.
        queue.onStateLoadCompleted();
    }
}
