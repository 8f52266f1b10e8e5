/*
 * Opens the queue database named by the environment at schema version 1, and creates its single
 * table on first use.
 */
package com.apple.android.music.playback.queue.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.apple.android.music.playback.environment.PlaybackEnvironment;

/**
 * The queue's database, where providers keep their items in provider_media_item.
 */
public final class QueueDatabaseHelper extends SQLiteOpenHelper {

    public QueueDatabaseHelper(PlaybackEnvironment environment) {
        super(environment.getAppContext(), environment.getQueueDbName(), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id values from being reused, even after reset has deleted every
        // row.
        db.execSQL("CREATE TABLE provider_media_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, provider_id INTEGER, "
                + "provider_index INTEGER, media_item BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Empties the stored provider items.
     */
    public void reset() {
        // A delete with no where clause clears every row but keeps the table and its schema.
        getWritableDatabase().delete("provider_media_item", null, null);
    }
}
