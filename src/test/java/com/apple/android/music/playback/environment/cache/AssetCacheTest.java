/*
 * Tests AssetCache over a TestEnvironment in a temporary folder, with a cache_quota of 1000
 * written before each test. The put helper writes an asset and its .nfo side by side in the assets
 * directory, both named id_type_quality. Indexing, lookup, removal, quota changes and clearing can
 * then be checked against the files on disk.
 */
package com.apple.android.music.playback.environment.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.apple.android.music.playback.TestItem;
import com.apple.android.music.playback.TestSupport;
import com.apple.android.music.playback.environment.TestEnvironment;
import com.apple.android.music.playback.model.AssetInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AssetCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private TestEnvironment env;

    @Before
    public void setUp() throws IOException {
        context = TestSupport.context();
        // The quota is written before any cache exists, because a new AssetCache acts on the quota
        // when built, as noQuotaDeletesEveryFile shows.
        TestSupport.settings(context).putLong("cache_quota", 1000).commit();
        env = new TestEnvironment(context, folder.newFolder("root"));
    }

    /** Writes an asset of the given size and its .nfo in the format the README gives. */
    private File put(long id, int type, String quality, int size, long recordedSize) throws IOException {
        // For example, put(10, 3, "720p", ...) gives the key "10_3_720p" and the files
        // 10_3_720p.m4a and 10_3_720p.nfo.
        String key = id + "_" + type + "_" + quality;
        File asset = new File(env.getAssetsDir(), key + ".m4a");
        // The file holds size zero bytes, while recordedSize goes into fileSize separately, so a
        // test can make the two disagree.
        Files.write(asset.toPath(), new byte[size]);
        try (FileOutputStream out = new FileOutputStream(new File(env.getAssetsDir(), key + ".nfo"))) {
            out.write(("id=" + id + "\ntype=" + type + "\nquality=" + quality + "\nextension=.m4a\nfileSize="
                    + recordedSize + "\nurl=http\\://store/" + key + "\n").getBytes());
        }
        return asset;
    }

    @Test
    public void findsCompleteAssetsOfTheSameOrBetterTier() throws IOException {
        File asset = put(10, 3, "720p", 100, 100);
        put(11, 3, "HQ", 50, 80);
        AssetCache cache = new AssetCache(env);

        AssetInfo found = cache.findAsset(10, 3, "480p");
        assertNotNull(found);
        assertEquals("720p", found.getQuality());
        assertEquals(".m4a", found.getExtension());
        assertEquals("file://" + asset.getPath(), found.getUrl());
        assertNull(cache.findAsset(10, 3, "HQ"));
        // Asset 11 has 50 bytes on disk against a recorded 80, so neither findAsset nor isCached
        // accepts it.
        assertNull("a partly written asset is not complete", cache.findAsset(11, 3, "480p"));
        assertTrue(cache.isCached("10_3_720p"));
        assertFalse(cache.isCached("11_3_HQ"));
    }

    @Test
    public void cachedAndRemovedByMediaType() throws IOException {
        File video = put(20, 3, "480p", 10, 10);
        File song = put(21, 6, "HQ", 10, 10);
        AssetCache cache = new AssetCache(env);
        TestItem videoItem = new TestItem("20");
        videoItem.mediaType = 3;
        TestItem songItem = new TestItem("21");
        // Same id 21 but media type 3 does not match the asset stored with type 6, while
        // songItem's default media type does.
        TestItem otherType = new TestItem("21");
        otherType.mediaType = 3;

        assertTrue(cache.hasCachedAsset(videoItem));
        assertTrue(cache.hasCachedAsset(songItem));
        assertFalse(cache.hasCachedAsset(otherType));
        // A non-numeric id gives false rather than an exception.
        assertFalse(cache.hasCachedAsset(new TestItem("abc")));

        // Removal deletes the file and returns true once; a second call returns false, and the
        // other asset is untouched.
        assertTrue(cache.removeAsset(songItem));
        assertFalse(song.exists());
        assertFalse(cache.hasCachedAsset(songItem));
        assertFalse(cache.removeAsset(songItem));
        assertTrue(video.exists());
    }

    @Test
    public void quotaChangesClearAndReindex() throws IOException {
        File asset = put(30, 3, "HQ", 10, 10);
        AssetCache cache = new AssetCache(env);
        assertNotNull(cache.findAsset(30, 3, "HQ"));

        // A quota of 0 followed by onQuotaChanged deletes the cached asset from disk.
        TestSupport.settings(context).putLong("cache_quota", 0).commit();
        cache.onQuotaChanged();
        assertNull(cache.findAsset(30, 3, "HQ"));
        assertFalse(asset.exists());

        TestSupport.settings(context).putLong("cache_quota", 1000).commit();
        put(31, 3, "HQ", 10, 10);
        // With the quota restored, onQuotaChanged re-indexes and picks up the asset written after
        // the cache was built.
        cache.onQuotaChanged();
        assertNotNull(cache.findAsset(31, 3, "HQ"));
        // 4L << 30 is 4294967296, past Integer.MAX_VALUE (2147483647).
        TestSupport.settings(context).putLong("cache_quota", 4L << 30).commit();
        cache.onQuotaChanged();
        assertNotNull("a quota past the int range keeps the cache", cache.findAsset(31, 3, "HQ"));
        // A new cache built over the same folder indexes the same asset from disk.
        assertNotNull(new AssetCache(env).findAsset(31, 3, "HQ"));
        cache.clear();
        assertEquals(0, env.getAssetsDir().list().length);
    }

    @Test
    public void indexingDeletesAssetsOfUnknownSizeAndEvictsPastTheQuota() throws IOException {
        // A recorded size of -1 makes indexing delete both the asset and its .nfo.
        File unknown = put(40, 3, "HQ", 10, -1);
        File old = put(41, 3, "HQ", 600, 600);
        // Both files of asset 41 get a modification time of 1000 ms, older than asset 42; together
        // they hold 1200 bytes against a quota of 1000, so dropping the oldest leaves 600.
        old.setLastModified(1000);
        new File(env.getAssetsDir(), "41_3_HQ.nfo").setLastModified(1000);
        put(42, 3, "HQ", 600, 600);
        AssetCache cache = new AssetCache(env);

        assertFalse(unknown.exists());
        assertFalse(new File(env.getAssetsDir(), "40_3_HQ.nfo").exists());
        assertFalse("the oldest asset is evicted past the quota", old.exists());
        assertNotNull(cache.findAsset(42, 3, "HQ"));
    }

    @Test
    public void noQuotaDeletesEveryFile() throws IOException {
        put(50, 3, "HQ", 10, 10);
        // With a quota of 0 at construction, indexing removes every file, .nfo included.
        TestSupport.settings(context).putLong("cache_quota", 0).commit();
        AssetCache cache = new AssetCache(env);
        assertEquals(0, env.getAssetsDir().list().length);
        assertFalse(cache.isCached("50_3_HQ"));
    }
}
