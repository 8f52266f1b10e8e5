/*
 * Runs one asset fetch on a worker thread and hands the outcome back on the requester's looper.
 * run calls the subclass's fetchAsset, then posts message 1 with the asset or message 2 with the
 * IOException to this same handler. handleMessage then forwards it on the looper thread to the
 * single listener. The package-visible helpers give subclasses shared steps: id parsing, flavor
 * choice, URL validation, network and captive-portal checks, lease requests and age verification,
 * each failing by throwing.
 */
package com.apple.android.music.playback.asset;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.environment.cache.AssetCache;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.AssetUnavailableException;
import com.apple.android.music.playback.model.CaptivePortalException;
import com.apple.android.music.playback.model.ErrorConditionException;
import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.IOException;

/**
 * Being a Handler bound to the looper passed at construction is what moves the result from the
 * executor thread back to the caller's thread.
 */
public abstract class AssetRequestTask extends Handler implements Runnable {
    final AssetRequestManager manager;
    final PlayerMediaItem item;
    final PlaybackEnvironment settings;
    final AssetSource assetSource;
    /**
     * Gates requestLease below and is passed on by subclasses to their asset source.
     */
    final boolean forceLease;
    /**
     * Used only through getAssetFlavors, which subclasses may override.
     */
    private final NetworkAssetRequester flavorResolver;
    final AssetCache cache;

    /**
     * Gets one callback for each run that ends normally or with an IOException: complete on
     * success, error otherwise.
     */
    private final AssetRequestListener listener;
    protected final AssetSource.AssetSourceListener errorCallback;

    public AssetRequestTask(AssetRequestManager manager, PlayerMediaItem item,
                            PlaybackEnvironment settings, AssetSource leaseSource,
                            boolean forceLeaseAcquisition,
                            NetworkAssetRequester flavorResolver, AssetCache cache,
                            Looper looper, AssetRequestListener listener,
                            AssetSource.AssetSourceListener errorCallback) {
        // Binds message handling to the requester's looper, so handleMessage never runs on the
        // worker thread.
        super(looper);
        this.manager = manager;
        this.item = item;
        this.settings = settings;
        this.assetSource = leaseSource;
        this.forceLease = forceLeaseAcquisition;
        this.flavorResolver = flavorResolver;
        this.cache = cache;
        this.listener = listener;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        try {
            AssetInfo asset = fetchAsset();
            // The asset goes out as the message object unchecked, so a null result from fetchAsset
            // reaches the listener as a null asset.
            Message.obtain(this, 1, asset).sendToTarget();
        } catch (IOException e) {
            // Only IOException is caught, so any other exception stays on the executor thread and
            // no message is sent.
            Message.obtain(this, 2, e).sendToTarget();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other message code is ignored.
        switch (msg.what) {
            case 1:
                listener.onAssetRequestComplete(item, (AssetInfo) msg.obj);
                break;
            case 2:
                listener.onAssetRequestError(item, (IOException) msg.obj);
                break;
        }
    }

    protected abstract AssetInfo fetchAsset() throws IOException;

    /**
     * The base rule never waits; subclasses that do not override it always pass false to
     * requestLease.
     */
    protected boolean shouldWaitForLease(boolean assetFromDownload, boolean assetFromCache) {
        return false;
    }

    protected String[] getAssetFlavors() {
        return flavorResolver.getAssetFlavors(item);
    }

    /**
     * A non-numeric playback id is wrapped in IOException so that run reports it through
     * onAssetRequestError.
     */
    long parseAssetId() throws IOException {
        try {
            return Long.parseLong(item.getPlaybackId());
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
    }

    String[] requireAssetFlavors() throws IOException {
        String[] assetFlavors = getAssetFlavors();
        if (assetFlavors == null || assetFlavors.length == 0) {
            // A null array and an empty one both fail, and wrapping in IOException sends the
            // failure through run to onAssetRequestError.
            throw new IOException(new IllegalStateException("No asset flavors specified"));
        }
        return assetFlavors;
    }

    /**
     * Preference 1 takes the first flavor and anything else takes the last.
     */
    String preferredFlavor(String[] assetFlavors) {
        // With flavors {"a","b","c"}, preference 1 gives "a" and preference 2 gives "c"; the array
        // must be non-empty, which requireAssetFlavors guarantees.
        return settings.getAssetQualityPreference() == 1 ? assetFlavors[0] : assetFlavors[assetFlavors.length - 1];
    }

    /**
     * An asset with a null or empty URL is unavailable.
     */
    AssetInfo requireUrl(AssetInfo assetInfo) throws AssetUnavailableException {
        if (assetInfo == null || assetInfo.getUrl() == null || assetInfo.getUrl().isEmpty()) {
            throw new AssetUnavailableException(item);
        }
        return assetInfo;
    }

    void checkNetwork() throws CaptivePortalException {
        // Disallowed downloads fail first, before the reachability probe is made.
        if (!settings.isDownloadAllowed()) {
            throw new CaptivePortalException("Network is unreachable with current settings");
        }
        checkCaptivePortal();
    }

    void requestLease(boolean waitToFinish) throws IOException {
        // No lease is requested unless leasing is enabled and the task was created with forced
        // lease acquisition.
        if (settings.isLeaseEnabled() && forceLease) {

            manager.acquireLease(true, waitToFinish);
        }
    }

    protected boolean isAgeRestricted() {

        long expiration = settings.getAgeVerificationExpiration();

        // Only explicit items with an expiration from 0 up to but not including the current time
        // are restricted; an expiration of -1 never restricts, while 1000 does once the clock has
        // passed it.
        return item.isExplicitContent() && ((0L <= expiration) && (expiration < System.currentTimeMillis()));
    }

    protected void enforceAgeVerification(long assetId) throws ErrorConditionException {

        if (isAgeRestricted()) {

            String assetIdStr = Long.toString(assetId);

            // The error is reported to the callback with code 3770 and the id text before the
            // exception is thrown, so it surfaces both ways.
            errorCallback.onError(3770, assetIdStr);

            throw new ErrorConditionException("PLAYBACK_ERRORCODE_AGE_VERIFICATION_REQUIRED", 3770);
        }
    }

    protected void checkCaptivePortal() throws CaptivePortalException {
        // When the skip setting is off, the check probes a fixed host and fails if it is
        // unreachable.
        if ((settings.shouldSkipCaptivePortalCheck() == false) && (settings.isUrlReachable("https://www.vendor.example") == false)) {
            throw new CaptivePortalException("Checking captive portal, Host is unreachable with current settings ");
        }
    }
}
