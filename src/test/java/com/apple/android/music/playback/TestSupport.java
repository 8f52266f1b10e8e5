/*
 * Gives tests the Robolectric application context after clearing the cached instances of three
 * singletons through reflection. It also supplies an editor for the shared settings file those
 * singletons read.
 */
package com.apple.android.music.playback;

import android.content.Context;
import android.content.SharedPreferences;

import com.apple.android.music.playback.equalizer.EqualizerConfigStore;
import com.apple.android.music.playback.settings.NetworkMonitor;
import com.apple.android.music.playback.settings.PlaybackConfig;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The process-wide singletons keep the first Context they get, which outlives one test's
 * Application: each test starts them anew.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context context() {
        // Each listed class must keep a static field named instance; if one is renamed, every test
        // fails here with an AssertionError instead of reusing a stale singleton.
        for (Class<?> type : new Class<?>[]{NetworkMonitor.class, PlaybackConfig.class, EqualizerConfigStore.class}) {
            try {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences.Editor settings(Context context) {
        // Callers must commit the returned editor; the tests use commit so the value is written
        // before the next getter reads it.
        return context.getSharedPreferences(NetworkMonitor.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
    }
}
