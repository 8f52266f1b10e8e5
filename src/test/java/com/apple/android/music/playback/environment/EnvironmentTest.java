/*
 * Exercises the environment built by EnvironmentFactory.create under Robolectric: its directories,
 * identity strings, settings-backed values, caching rules, network state, URL reachability,
 * display-based resolution support and connectivity callbacks. Each test builds a fresh
 * environment, then changes the settings through TestSupport.settings, the active network through
 * the ConnectivityManager shadow, or the default display, and reads the same instance again. The
 * assertions therefore show that the environment consults these sources on each call rather than
 * fixing them at creation.
 */
package com.apple.android.music.playback.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.apple.android.music.playback.TestItem;
import com.apple.android.music.playback.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {

    private Context context;
    /**
     * Kept so the tests can drive the active network and registered callbacks through its
     * Robolectric shadow.
     */
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        context = TestSupport.context();
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Installs a connected, available active network of the given type with subtype 0, which
     * getConnectionType and isDownloadAllowed then report.
     */
    private void setNetwork(int type) {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void androidEnvironmentGivesDirectoriesAndClientIdentity() {
        // The default locale is JVM-wide, so it is pinned here for the "en-US" check and put back
        // at the end so later tests are not affected.
        Locale.setDefault(Locale.US);
        PlaybackEnvironment env = EnvironmentFactory.create(context);
        // Queue and foothill directories sit under this root, while the player cache sits directly
        // under the cache dir, as the next asserts show.
        File root = new File(context.getCacheDir(), "com.apple.android.music");

        assertEquals(new File(root, "playback_queue"), env.getQueueDir());
        // The queue directory exists on disk after the getter, not just as a path.
        assertTrue(env.getQueueDir().isDirectory());
        assertEquals(new File(root, "foothill"), env.getFoothillDir());
        assertEquals(new File(context.getCacheDir(), "player"), env.getPlayerCacheDir());
        // This environment has no assets directory, which is why the cache tests use
        // TestEnvironment instead.
        assertNull(env.getAssetsDir());
        assertTrue(env.getUserAgent().startsWith("Music/3.3 Android/"));
        assertEquals("143441-1,31 t:music31", env.getClientInfo());
        env.setToken("t1");
        assertEquals("t1", env.getToken());
        assertEquals("en-US", env.getLocaleTag());
        // The tag follows the current default, so changing it after creation changes the next
        // result from "en-US" to "fr".
        Locale.setDefault(new Locale("fr"));
        assertEquals("fr", env.getLocaleTag());
        Locale.setDefault(Locale.US);
    }

    @Test
    public void settingsReachTheEnvironment() {
        PlaybackEnvironment env = EnvironmentFactory.create(context);
        // Defaults with no settings written: lease off, expiration -1, captive portal check kept
        // and no connection type.
        assertFalse(env.isLeaseEnabled());
        assertEquals(-1L, env.getAgeVerificationExpiration());
        assertFalse(env.shouldSkipCaptivePortalCheck());
        assertFalse(env.hasConnectionType());

        TestSupport.settings(context).putBoolean("lease_enabled", true).putLong("age_verification_expiration", 5L)
                .putBoolean("skip_captive_portal_check", true).putInt("asset_quality_preference", 1)
                .putInt("storage_mode", 1).putString("primary_store", "http://127.0.0.1:1").commit();
        // The commit above is seen by the same env instance, so these getters read the settings on
        // each call.
        assertTrue(env.isLeaseEnabled());
        assertEquals(5L, env.getAgeVerificationExpiration());
        assertTrue(env.shouldSkipCaptivePortalCheck());
        assertEquals(1, env.getAssetQualityPreference());
        assertTrue(env.hasConnectionType());
        assertEquals("http://127.0.0.1:1", env.getPrimaryStoreName());
    }

    @Test
    public void canCacheItemFollowsRatingLimitsAndExplicitSetting() {
        PlaybackEnvironment env = EnvironmentFactory.create(context);
        // Type 3 with rating 500 and an explicit song are both cacheable while no limits are set.
        TestItem video = new TestItem("1");
        video.type = 3;
        video.contentRating = 500;
        TestItem song = new TestItem("2");
        song.explicit = true;
        assertTrue(env.canCacheItem(video));
        assertTrue(env.canCacheItem(song));

        // A limit of 400 is below the video's 500, so type 3 is refused; as type 4 it passes, even
        // when explicit, while the explicit song is refused until explicit is cleared.
        TestSupport.settings(context).putInt("music_video_rating_limit", 400).putInt("video_rating_limit", 600)
                .putBoolean("explicit_allowed", false).commit();
        assertFalse(env.canCacheItem(video));
        video.type = 4;
        assertTrue(env.canCacheItem(video));
        video.explicit = true;
        assertTrue(env.canCacheItem(video));
        assertFalse(env.canCacheItem(song));
        song.explicit = false;
        assertTrue(env.canCacheItem(song));
    }

    @Test
    public void downloadsAndConnectionTypeFollowTheNetwork() {
        PlaybackEnvironment env = EnvironmentFactory.create(context);
        // With no active network, downloads are refused and the connection type is -1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(env.isDownloadAllowed());
        assertEquals(-1, env.getConnectionType());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(env.isDownloadAllowed());
        assertEquals(ConnectivityManager.TYPE_WIFI, env.getConnectionType());

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertTrue(env.isDownloadAllowed());
        // On a mobile network, turning cellular_allowed off refuses downloads.
        TestSupport.settings(context).putBoolean("cellular_allowed", false).commit();
        assertFalse(env.isDownloadAllowed());
    }

    @Test
    public void onlyA200MakesAUrlReachable() throws Exception {
        // Port 0 lets the system pick a free port; the handler answers /ok with 200, /moved with
        // 302 pointing at /ok, and anything else with 404, sending no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int status = exchange.getRequestURI().getPath().equals("/ok") ? 200
                    : exchange.getRequestURI().getPath().equals("/moved") ? 302 : 404;
            if (status == 302) {
                exchange.getResponseHeaders().add("Location", "/ok");
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        try {
            PlaybackEnvironment env = EnvironmentFactory.create(context);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertTrue(env.isUrlReachable(base + "/ok"));
            // The redirect target answers 200, yet the result is false, so only a 200 on the
            // requested URL counts.
            assertFalse(env.isUrlReachable(base + "/moved"));
            assertFalse(env.isUrlReachable(base + "/missing"));
        } finally {
            // Stopping in finally frees the port even if an assertion fails.
            server.stop(0);
        }
        // A refused connection on port 1 yields false rather than an exception.
        assertFalse(EnvironmentFactory.create(context).isUrlReachable("http://127.0.0.1:1/"));
    }

    @Test
    public void resolutionSupportFollowsTheDisplay() {
        PlaybackEnvironment env = EnvironmentFactory.create(context);
        // At 720x1280, 720p and 480p are supported but 1080p is not; at 480x800, hdmv is refused
        // and sdmv accepted.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setWidth(720);
        display.setHeight(1280);
        assertTrue(env.supportsResolution("720p"));
        assertTrue(env.supportsResolution("480p"));
        assertFalse(env.supportsResolution("1080p"));
        display.setWidth(480);
        display.setHeight(800);
        assertFalse(env.supportsResolution("hdmv"));
        assertTrue(env.supportsResolution("sdmv"));
    }

    @Test
    public void listenersHearNetworkGainedAndLost() {
        PlaybackEnvironment env = EnvironmentFactory.create(context);
        List<String> heard = new ArrayList<>();
        env.addListener(new PlaybackEnvironment.PlaybackEnvironmentListener() {
            @Override
            public void onConnected() {
                heard.add("connected");
            }

            @Override
            public void onDisconnected() {
                heard.add("disconnected");
            }

            @Override
            public void onQuotaChanged() {
                heard.add("quota");
            }
        });
        // The shadow lists the callbacks the environment registered; the exact list below shows
        // each available/lost pair reaches the listener once, and no quota event is sent.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(null);
            callback.onLost(null);
        }
        assertEquals(List.of("connected", "disconnected"), heard);
    }
}
