/*
 * Acts as an engine listener and writes one play_event row into the events database for each
 * onItemEnded call, creating that table on first open. Nothing here reads the rows back.
 */
package com.apple.android.music.playback.reporting;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.apple.android.music.playback.environment.PlaybackEngine;
import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.model.PlayerQueueItem;

/**
 * Records each item that ended as a row of play_event in the environment's events database.
 */
public final class PlaybackReporter implements PlaybackEngine.Listener {

    private final SQLiteOpenHelper database;

    public PlaybackReporter(PlaybackEnvironment environment) {
        // SQLiteOpenHelper opens no file here; the database and its table are created on the first
        // getWritableDatabase call, in onItemEnded.
        database = new SQLiteOpenHelper(environment.getAppContext(), environment.getEventsDbName(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE play_event (_id INTEGER PRIMARY KEY AUTOINCREMENT, queue_id INTEGER, "
                        + "playback_id TEXT, title TEXT, elapsed_ms INTEGER, time INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    public void onItemEnded(PlaybackEngine engine, PlayerQueueItem item, long timeElapsedMs) {
        ContentValues values = new ContentValues();
        values.put("queue_id", item.getPlaybackQueueId());
        values.put("playback_id", item.getItem().getPlaybackId());
        values.put("title", item.getItem().getTitle());
        values.put("elapsed_ms", timeElapsedMs);
        // Wall-clock milliseconds at the moment the row is recorded, not when playback started.
        values.put("time", System.currentTimeMillis());
        // SQLiteDatabase.insert returns -1 instead of throwing when the row can't be written, so a
        // failed insert leaves no row and raises nothing.
        database.getWritableDatabase().insert("play_event", null, values);
    }
}
