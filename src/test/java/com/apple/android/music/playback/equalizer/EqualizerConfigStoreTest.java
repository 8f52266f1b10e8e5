/*
 * Checks that EqualizerConfigStore.getInstance reads presets from an "eq_config" file in the files
 * directory, and state, availability and mode from the settings. writeConfig serializes the int 1,
 * then a preset count, then each EqPreset object. Because the count is passed separately from the
 * presets, a test can claim more presets than the stream holds.
 */
package com.apple.android.music.playback.equalizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.apple.android.music.playback.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EqualizerConfigStoreTest {

    private static void writeConfig(Context context, int count, EqPreset... presets) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), "eq_config")))) {
            out.writeInt(1);
            out.writeInt(count);
            for (EqPreset preset : presets) {
                out.writeObject(preset);
            }
        }
    }

    @Test
    public void readsPresetsAndSettings() throws IOException {
        Context context = TestSupport.context();
        writeConfig(context, 2, new EqPreset("Flat", new int[]{0, 0}), new EqPreset("Bass", new int[]{6, 1}));
        TestSupport.settings(context).putInt("equalizer_state", 2).putBoolean("equalizer_available", true)
                .putInt("equalizer_mode", 3).commit();
        EqualizerConfigStore store = EqualizerConfigStore.getInstance(context);

        // The same context yields the same store instance.
        assertSame(store, EqualizerConfigStore.getInstance(context));
        assertEquals(2, store.getPresets().size());
        assertEquals("Bass", store.getPresets().get(1).getName());
        assertArrayEquals(new int[]{6, 1}, store.getPresets().get(1).getBandLevels());
        // State 2 is set, so isUnset is false.
        assertEquals(2, store.getState());
        assertFalse(store.isUnset());
        assertTrue(store.isAvailable());
        assertEquals(3, store.getMode());
    }

    @Test
    public void missingOrShortConfigLeavesWhatWasRead() throws IOException {
        Context context = TestSupport.context();
        EqualizerConfigStore store = EqualizerConfigStore.getInstance(context);
        // With no config file, presets stay null, the state is unset and the equalizer is reported
        // unavailable.
        assertNull(store.getPresets());
        assertTrue(store.isUnset());
        assertFalse(store.isAvailable());

        // The count says 3 but only one preset follows, so reading runs short after the first
        // object.
        writeConfig(context, 3, new EqPreset("Flat", new int[]{0}));
        store = EqualizerConfigStore.getInstance(TestSupport.context());
        // The store keeps the one preset read before the stream ended instead of failing.
        assertEquals(1, store.getPresets().size());
    }
}
