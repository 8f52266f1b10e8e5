/*
 * Keeps one process-wide equalizer configuration. The first getInstance call builds it: it takes
 * the state from NetworkMonitor once and reads presets from the eq_config file in the app's files
 * directory. Later calls to getState and isUnset return that captured state. isAvailable and
 * getMode ask the monitor again on every call.
 */
package com.apple.android.music.playback.equalizer;

import android.content.Context;

import com.apple.android.music.playback.settings.NetworkMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class EqualizerConfigStore implements EqualizerConfig {
    private final Context context;
    private static EqualizerConfigStore instance = null;

    /**
     * Creation is locked on the class, so concurrent first calls still build only one instance;
     * later calls ignore the context they pass.
     */
    public static EqualizerConfigStore getInstance(Context context) {
        EqualizerConfigStore store;
        synchronized (EqualizerConfigStore.class) {
            if (instance == null) {
                instance = new EqualizerConfigStore(context);
            }
            store = instance;
        }
        return store;
    }

    private NetworkMonitor settings;
    private int state;
    private List<EqPreset> presets;

    private EqualizerConfigStore(Context context) {
        this.context = context;
        this.settings = NetworkMonitor.getInstance(context);
        // The state is read only here, so later changes in the monitor never reach getState or
        // isUnset.
        this.state = this.settings.getState();
        this.loadConfig(context);
    }

    private void loadConfig(Context context) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(new File(context.getFilesDir(), "eq_config")));
            // The leading int is read and discarded; the preset count follows it.
            in.readInt();

            int presetSize = in.readInt();

            // A count of zero or less leaves presets null, as does any read error before this
            // point, so getPresets may return null.
            if (presetSize > 0) {
                this.presets = new ArrayList<EqPreset>(presetSize);
                for (int i = 0; i < presetSize; i++) {
                    // If a read fails part-way, presets keeps only the entries added before the
                    // failure.
                    EqPreset preset = (EqPreset) in.readObject();
                    this.presets.add(preset);
                }
            }
        } catch (IOException e) {
            // A missing or unreadable config leaves the presets unset.
        } catch (ClassNotFoundException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException closeException) {
                }
            }
        }
    }


    @Override
    public int getState() {
        return state;
    }

    @Override
    public List<EqPreset> getPresets() {
        return this.presets;
    }

    @Override
    public boolean isUnset() {
        // -1 is the only state value treated as unset.
        return state == -1;
    }

    @Override
    public boolean isAvailable() {
        return settings.isAvailable();
    }

    @Override
    public int getMode() {
        return settings.getMode();
    }
}
