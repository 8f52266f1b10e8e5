/*
 * Sends a GET to the primary store with the client headers, reads the whole body and parses it
 * into an AssetResponse. execute does this on the calling thread, and getResponse returns the
 * result, which is null before the first call or after a failure.
 */
package com.apple.android.music.playback.request;

import com.apple.android.music.playback.environment.PlaybackEnvironment;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the primary store for the assets of one store id: GET &lt;store&gt;/asset?id=&lt;id&gt;.
 */
public final class AssetRequest {

    private final PlaybackEnvironment environment;
    private final long storeId;
    private AssetResponse response;

    public AssetRequest(PlaybackEnvironment environment, long storeId) {
        this.environment = environment;
        this.storeId = storeId;
    }

    /**
     * Runs the request; an unreachable store, an error status or a malformed answer leaves the
     * response null.
     */
    public void execute() {
        // Cleared first so that a failed rerun doesn't leave the previous answer in place.
        response = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(environment.getPrimaryStoreName() + "/asset?id=" + storeId).openConnection();
            // Waits at most 5 s to connect and 10 s between reads; a timeout is an IOException and
            // leaves the response null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", environment.getUserAgent());
            connection.setRequestProperty("X-Client-Info", environment.getClientInfo());
            connection.setRequestProperty("Accept-Language", environment.getLocaleTag());
            if (environment.getToken() != null) {
                connection.setRequestProperty("X-Token", environment.getToken());
            }
            // For an HTTP error status getInputStream throws, so only successful answers are
            // parsed. A successful answer may still carry failureType, which AssetResponse
            // exposes.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
                // A body that isn't a JSON object throws JSONException here.
                response = new AssetResponse(body.toString(StandardCharsets.UTF_8.name()));
            }
        } catch (IOException | JSONException e) {
            // The response stays null.
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, releasing the connection.
                connection.disconnect();
            }
        }
    }

    public AssetResponse getResponse() {
        return response;
    }
}
