/*
 * Supplies the fixed names, identity strings and storage choices for the playback environment on
 * Android, on top of the shared base behavior. The user agent is built once in the constructor
 * from build properties and then kept, while the store names are read from the PlaybackConfig
 * singleton on every call. The token is a plain field written by setToken and read by getToken.
 * Several base behaviors are replaced with constants: no cache quota is reported, no assets
 * directory is given, and small-storage mode is always on.
 */
package com.apple.android.music.playback.environment;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.apple.android.music.playback.settings.PlaybackConfig;

import java.io.File;

/* package */ final class AndroidPlaybackEnvironment extends BasePlaybackEnvironment {

    private final String userAgent;
    private final PlaybackConfig databaseConfig;

    /**
     * Null until setToken is called.
     */
    private String token;

    AndroidPlaybackEnvironment(@NonNull Context context) {
        super(context);
        userAgent = buildUserAgent();
        databaseConfig = PlaybackConfig.getInstance(context);
    }

    @Override
    public @Nullable
    String getQueueDbName() {
        return "com.apple.android.music.playback_queue.sqlitedb";
    }

    @Override
    public @Nullable
    String getEventsDbName() {
        return "com.apple.android.music.events.db";
    }

    @Override
    public @Nullable
    String getPrimaryStoreName() {
        return databaseConfig.getPrimaryStoreName();
    }

    @Override
    public @Nullable
    String getSecondaryStoreName() {
        return databaseConfig.getSecondaryStoreName();
    }

    @NonNull
    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @NonNull
    @Override
    public String getClientInfo() {
        return "143441-1,31 t:music31";
    }

    @Override
    public @Nullable
    String getToken() {
        return token;
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    File getCacheRoot() {
        // Cache root under the app cache directory; the base class builds its foothill, assets and
        // queue directories on top of it.
        File root = appContext.getCacheDir();
        return new File(root, "com.apple.android.music");
    }

    /**
     * The result has the form "Music/3.3 Android/<release> model/<device> build/<incremental>",
     * for example "Music/3.3 Android/13 model/MakerPhone5G build/123".
     */
    private static String buildUserAgent() {
        StringBuilder sb = new StringBuilder();
        sb.append("Music/3.3");
        sb.append(" Android/");
        sb.append(Build.VERSION.RELEASE);
        sb.append(" model/");
        sb.append(getDeviceName());
        sb.append(" build/");
        sb.append(Build.VERSION.INCREMENTAL);
        return sb.toString();
    }

    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Prefixes the manufacturer only when the model lacks it, then strips spaces and hyphens:
        // manufacturer "Maker" with model "Phone 5-G" gives "MakerPhone5G", and model "Maker
        // Phone" stays "MakerPhone".
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + model;
        }
        return model.replace(" ", "").replace("-", "");
    }

    @Override
    public boolean hasCacheQuota() {
        return false;
    }

    @Override
    public @Nullable
    File getAssetsDir() {
        // Unlike the base version, no directory is created and callers get null.
        return null;
    }

    @Override
    public boolean isSmallStorageMode() {
        return true;
    }
}
