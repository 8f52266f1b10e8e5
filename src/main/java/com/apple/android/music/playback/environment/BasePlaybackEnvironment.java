/*
 * Shares the Android-side environment behavior: file locations under a cache root that subclasses
 * supply, connectivity and display checks done through system services, and settings read from the
 * NetworkMonitor singleton. The constructor resolves the application context and its services,
 * then registers this object with the monitor. Listeners added through addListener are told of
 * connection changes by notifyConnected and notifyDisconnected. Directory getters create their
 * folder on first use and return null if it cannot be made. The reachability and captive-portal
 * checks block the calling thread on network or process I/O.
 */
package com.apple.android.music.playback.environment;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.settings.NetworkMonitor;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

abstract class BasePlaybackEnvironment implements PlaybackEnvironment, NetworkMonitor.NetworkMonitorListener {

    private final NetworkMonitor networkMonitor;

    private final ConnectivityManager connectivity;
    private final WindowManager windowManager;
    /**
     * Copy-on-write set: listeners can be added or removed while a notify loop runs without a
     * ConcurrentModificationException, and a listener added twice is stored once.
     */
    private final Set<PlaybackEnvironmentListener> listeners;

    /**
     * One Rect reused by supportsResolution to receive the display size.
     */
    private final Rect displaySize;

    /* package */
    final Context appContext;

    BasePlaybackEnvironment(@NonNull Context context) {
        // Holds the application context rather than the one passed in, so the environment does not
        // keep a shorter-lived context alive.
        appContext = context.getApplicationContext();
        connectivity = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        displaySize = new Rect();
        listeners = new CopyOnWriteArraySet<>();
        networkMonitor = NetworkMonitor.getInstance(appContext);
        // Registers this object with the monitor singleton, and nothing shown removes it again.
        networkMonitor.addListener(this);
    }

    @Override
    public @Nullable
    String getAccountId() {
        return null;
    }

    @Override
    public boolean hasCacheQuota() {
        // True only for a strictly positive quota, so a zero or negative quota counts as none.
        return networkMonitor.getCacheQuota() > 0;
    }

    @Override
    public @Nullable
    File getFoothillDir() {
        File root = getCacheRoot();
        File dir = new File(root, "foothill");
        if (!dir.exists()) {
            // Created on demand; a null return means the directory neither existed nor could be
            // made.
            if (!dir.mkdirs()) return null;  // Failed to open or create directory
        }
        return dir;
    }

    @Override
    public @Nullable
    File getAssetsDir() {
        File root = getCacheRoot();
        File dir = new File(root, "playback_assets");
        if (!dir.exists()) {
            if (!dir.mkdirs()) return null;  // Failed to open or create directory
        }
        return dir;
    }

    @Override
    public long getDefaultQuota() {
        // -1 is returned as the default quota.
        return -1;
    }

    @Override
    public long getCacheQuota() {
        return networkMonitor.getCacheQuota();
    }

    @Override
    public boolean isSmallStorageMode() {
        return networkMonitor.getStorageMode() == 1;
    }

    @Override
    public @NonNull
    Context getAppContext() {
        return appContext;
    }

    @Override
    public @Nullable
    File getQueueDir() {
        File root = getCacheRoot();
        File dir = new File(root, "playback_queue");
        if (!dir.exists()) {
            if (!dir.mkdirs()) return null;  // Failed to open or create directory
        }
        return dir;
    }

    @Override
    public File getPlayerCacheDir() {
        // Built from the app cache directory directly rather than from getCacheRoot, so subclasses
        // do not move it.
        File root = appContext.getCacheDir();
        File dir = new File(root, "player");
        if (!dir.exists()) {
            if (!dir.mkdirs()) return null;  // Failed to open or create directory
        }
        return dir;
    }

    @Override
    public boolean canCacheItem(@NonNull PlayerMediaItem item) {
        int itemType = item.getType();
        int contentRating = item.getContentRating();
        // Item type 3 is checked against the music-video rating limit and type 4 against the video
        // limit; every other type passes unless it is explicit and explicit content is disallowed.
        switch (itemType) {
            case 3:
                return contentRating <= networkMonitor.getMusicVideoRatingLimit();
            case 4:
                return contentRating <= networkMonitor.getVideoRatingLimit();
            default:
                return !item.isExplicitContent() || networkMonitor.isExplicitContentAllowed();
        }
    }

    @Override
    public boolean isDownloadAllowed() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // No active network, or one that is not fully connected, blocks downloads.
        if (info == null || !info.isConnected())
            return false;
        // Any non-mobile network allows downloads; on mobile the cellular setting decides.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE)
            return true;
        return networkMonitor.isCellularAllowed();
    }

    @NonNull
    @Override
    public String getLocaleTag() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String region = locale.getCountry();
        // Language "en" with region "US" gives "en-US"; an empty region gives "en".
        if (region.isEmpty()) {
            return language;
        } else {
            return language + "-" + region;
        }
    }

    @Override
    public boolean isUrlReachable(String url) {
        HttpURLConnection urlConnection = null;
        boolean result;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx answer counts as unreachable; only HTTP 200 is
            // reachable.
            urlConnection.setInstanceFollowRedirects(false);
            // One-second connect and read timeouts bound how long the calling thread can wait.
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(1000);
            urlConnection.setUseCaches(false);
            urlConnection.getInputStream();
            result = (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (IOException ex) {
            // Any IOException, including a malformed URL or a timeout, means unreachable; the
            // finally block still disconnects.
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    @Override
    public boolean isStorageFull() {
        return networkMonitor.isStorageFull();
    }

    @Override
    public boolean hasConnectionType() {
        return networkMonitor.getStorageMode() != 0;
    }

    @Override
    public boolean supportsResolution(String quality) {
        // Standard-definition names are always supported.
        if ("480p".equals(quality) || "sdmv".equals(quality)) {
            return true;
        }
        if ("720p".equals(quality) || "hdmv".equals(quality)) {
            // High definition needs at least 1280 by 720 in either orientation: 1080x1920 passes
            // (1920 >= 1280, 1080 >= 720), while 1024x600 fails.
            windowManager.getDefaultDisplay().getRectSize(displaySize);
            int width = displaySize.width();
            int height = displaySize.height();
            if (width > height) {
                return (width >= 1280 && height >= 720);
            } else {
                return (height >= 1280 && width >= 720);
            }
        }
        // Any other quality string, including null, is unsupported.
        return false;
    }

    @Override
    public void addListener(PlaybackEnvironmentListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(PlaybackEnvironmentListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getConnectionType() {
        // -1 when there is no network or it is neither connected nor connecting; otherwise the
        // NetworkInfo type constant.
        int ct = -1;
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting())
            ct = info.getType();
        return ct;
    }

    @Override
    public void notifyConnected() {
        for (PlaybackEnvironmentListener listener : listeners) {
            listener.onConnected();
        }
    }

    @Override
    public void notifyDisconnected() {
        for (PlaybackEnvironmentListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    @Override
    public boolean pingCaptivePortal() {
        boolean result;
        Runtime runtime = Runtime.getRuntime();
        try {
            // Sends one ping and waits for the process to end, so the caller blocks for the full
            // ping time.
            Process pingProcess = runtime.exec("/system/bin/ping -c 1 captive.apple.com");
            // Exit status 0 counts as success; any exception, including interruption while
            // waiting, gives false.
            result = (pingProcess.waitFor() == 0);
            pingProcess.destroy();
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isLeaseEnabled() {
        return networkMonitor.isLeaseEnabled();
    }

    @Override
    public long getAgeVerificationExpiration() {
        return networkMonitor.getAgeVerificationExpiration();
    }

    @Override
    public boolean shouldSkipCaptivePortalCheck() {
        return networkMonitor.shouldSkipCaptivePortalCheck();
    }

    @Override
    public int getAssetQualityPreference() {
        return networkMonitor.getAssetQualityPreference();
    }

    /**
     * Root for the foothill, assets and queue directories; each subclass chooses it.
     */
    abstract File getCacheRoot();
}
