/*
 * Caches downloaded playback assets on disk, keeping each asset file beside a ".nfo" metadata file
 * and bounding their total recorded size with an LRU whose capacity is the environment's cache
 * quota. The constructor and onQuotaChanged either rebuild the index from the metadata files in
 * the assets directory or, when the quota is not positive, drop the LRU and delete the files.
 * Lookups resolve a key of id, type and quality through two synchronized maps and count an entry
 * only when the asset file length equals the size recorded in its metadata. LRU evictions delete
 * both files and their map entries. Public methods synchronize on the cache object, and a null LRU
 * turns every lookup into a miss.
 */
package com.apple.android.music.playback.environment.cache;

import android.net.Uri;
import android.util.LruCache;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.apple.android.music.playback.environment.PlaybackEnvironment;
import com.apple.android.music.playback.model.AssetInfo;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.QualityTiers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Cache keys: &lt;id&gt;_&lt;type&gt;_&lt;quality&gt;<br>
 * Assets: &lt;key&gt;&lt;extension&gt;<br>
 * Metadata files end in .nfo
 */
public final class AssetCache implements PlaybackEnvironment.PlaybackEnvironmentListener {

    /**
     * Key to metadata file, and key to asset file; the two maps are filled and emptied together.
     */
    private final Map<String, File> infoFiles;
    private final Map<String, File> assetFiles;
    private final PlaybackEnvironment environment;

    /**
     * Null while the quota is zero or less; every public method checks this first.
     */
    private AssetLruCache lru;

    public AssetCache(PlaybackEnvironment environment) {
        this.environment = environment;
        infoFiles = Collections.synchronizedMap(
                new ArrayMap<String, File>());
        assetFiles = Collections.synchronizedMap(
                new ArrayMap<String, File>());
        // A quota of zero or less means no LRU and every file in the assets directory is deleted;
        // lookups then return null or false. A quota past the int range holds Integer.MAX_VALUE.
        long quota = environment.getCacheQuota();
        if (quota > 0) {
            lru = new AssetLruCache((int) Math.min(quota, Integer.MAX_VALUE));
            indexFiles();
        } else {
            lru = null;
            deleteAllFiles();
        }
        // Registers for environment events so a later quota change rebuilds or clears the cache.
        environment.addListener(this);
    }

    /**
     * Looks up a cached asset, trying every quality tier up to and including the given one.
     *
     * @param id      ID of asset
     * @param type    Type of asset
     * @param quality Quality of asset
     * @return Asset info for asset or null if not cached
     */
    public synchronized AssetInfo findAsset(long id, int type, String quality) {
        if (lru == null) return null;
        // Tiers are tried from index 0 up to the requested one, so for id 42 and type 2 the key
        // "42_2_" plus the tier-0 name is checked before higher tiers; an unknown quality maps to
        // the last index and tries every tier.
        int qualityIndex = indexOfQuality(QualityTiers.TIERS, quality);
        for (int i = 0; i <= qualityIndex; i++) {
            String key = buildKey(id, type, QualityTiers.TIERS[i]);
            File infoFile = infoFiles.get(key);
            if (infoFile != null) {
                AssetInfo result = readAssetInfo(infoFile);
                if (result != null && isComplete(result)) {
                    File assetFile = getAssetFile(key);
                    // The URL read from the metadata is replaced with a file URI of the local
                    // asset.
                    Uri fileUri = Uri.fromFile(assetFile);
                    result.setUrl(fileUri.toString());
                    return result;
                }
            }
        }
        return null;
    }

    @Nullable
    public synchronized File getAssetFile(String key) {
        if (lru == null) return null;
        File infoFile = infoFiles.get(key);
        File assetFile = assetFiles.get(key);
        // Touches both files' modification times, which indexFiles later sorts by to rebuild
        // recency order; the in-memory LRU order is not updated here.
        long now = System.currentTimeMillis();
        if (infoFile != null) {
            infoFile.setLastModified(now);
        }
        if (assetFile != null) {
            assetFile.setLastModified(now);
        }
        return assetFile;
    }

    public synchronized boolean isCached(String key) {
        if (lru == null) return false;
        File infoFile = infoFiles.get(key);
        if (infoFile != null) {
            AssetInfo assetInfo = readAssetInfo(infoFile);
            if (assetInfo != null) {
                return isComplete(assetInfo);
            }
        }
        return false;
    }

    public synchronized boolean hasCachedAsset(PlayerMediaItem mediaItem) {
        if (lru == null) return false;
        // An invalid, non-numeric or zero media ID is treated as not cached.
        boolean isIdValid = mediaItem.hasValidId();
        if (!isIdValid) return false;
        long mediaId;
        try {
            mediaId = Long.parseLong(mediaItem.getMediaId());
        } catch (NumberFormatException ignored) {
            return false;
        }
        if (mediaId == 0) return false;
        String[] qualities = QualityTiers.TIERS;
        int mediaType = mediaItem.getMediaType();
        // Media type 1 checks asset types 2 and 6, type 2 checks 1, 2 and 6, and type 3 checks 3,
        // each across every quality tier.
        switch (mediaType) {
            case 1:
                return hasAnyAsset(mediaId, 2, qualities) ||
                       hasAnyAsset(mediaId, 6, qualities);
            case 2:
                return hasAnyAsset(mediaId, 1, qualities) ||
                       hasAnyAsset(mediaId, 2, qualities) ||
                       hasAnyAsset(mediaId, 6, qualities);
            case 3:
                return hasAnyAsset(mediaId, 3, qualities);
            default:
                return false;
        }
    }

    public synchronized boolean removeAsset(PlayerMediaItem mediaItem) {
        if (lru == null) return false;
        boolean isIdValid = mediaItem.hasValidId();
        if (!isIdValid) return false;
        long mediaId;
        try {
            mediaId = Long.parseLong(mediaItem.getMediaId());
        } catch (NumberFormatException ignored) {
            return false;
        }
        if (mediaId == 0) return false;
        String[] qualities = QualityTiers.TIERS;
        int type = mediaItem.getMediaType();
        switch (type) {
            case 3:
                return removeAssetVariants(mediaId, 3, qualities);
            case 2:
                // The || chain stops at the first asset type that reports a deletion, so the later
                // types are left in place.
                return removeAssetVariants(mediaId, 1, qualities) ||
                       removeAssetVariants(mediaId, 2, qualities) ||
                       removeAssetVariants(mediaId, 6, qualities);
            case 1:
                return removeAssetVariants(mediaId, 2, qualities) ||
                       removeAssetVariants(mediaId, 6, qualities);
            default:
                return false;
        }
    }

    // implements PlaybackEnvironmentListener interface

    @Override
    public void onConnected() {
        // do nothing
    }

    @Override
    public void onQuotaChanged() {
        // Locks the cache object, which is the lock the public methods use, so a rebuild never
        // overlaps a lookup.
        synchronized (this) {
            int newQuota = (int) Math.min(environment.getCacheQuota(), Integer.MAX_VALUE);
            if (newQuota > 0) {
                // A fresh LRU starts empty and is refilled by indexFiles; entries with the same
                // keys overwrite the existing map entries.
                lru = new AssetLruCache(newQuota);
                indexFiles();
            } else {
                // clear runs before lru is nulled because clear returns early when the LRU is
                // already null.
                clear();
                lru = null;
            }
        }
    }

    private void indexFiles() {
        File assetDir = environment.getAssetsDir();
        if (assetDir != null) {
            // Only ".nfo" metadata files drive the index; an asset file without metadata is never
            // indexed.
            File[] metaFiles = assetDir.listFiles(new NfoFilter());
            // oldest first, so the most recently used entries are added to the LRU last
            Arrays.sort(metaFiles, new ModifiedTimeComparator());
            for (File metaFile : metaFiles) {
                AssetInfo assetInfo = readAssetInfo(metaFile);
                // A recorded size of -1 marks an entry without a known size; unreadable metadata
                // files are skipped and kept.
                if (assetInfo != null && assetInfo.getFileSize() != -1) {
                    String key = keyOf(assetInfo);
                    String extension = assetInfo.getExtension();
                    File assetFile = new File(assetDir, key + extension);
                    // The metadata file goes into infoFiles before lru.put, because sizeOfEntry
                    // reads it to get the recorded size; put may evict older entries and delete
                    // their files when the quota is exceeded.
                    infoFiles.put(key, metaFile);
                    assetFiles.put(key, assetFile);
                    lru.put(key, assetFile);
                } else if (assetInfo != null) {
                    // no known size: drop both metadata and asset
                    String key = keyOf(assetInfo);
                    String extension = assetInfo.getExtension();
                    File assetFile = new File(assetDir, key + extension);
                    metaFile.delete();
                    assetFile.delete();
                }
            }
        }
    }

    private void deleteAllFiles() {
        File assetDir = environment.getAssetsDir();
        if (assetDir != null) {
            // Deletes every file in the assets directory, not only indexed ones.
            File[] files = assetDir.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }

    private boolean isComplete(AssetInfo assetInfo) {
        File assetFile = assetFiles.get(keyOf(assetInfo));
        // An asset file shorter than its recorded size, for example one still being downloaded,
        // makes the entry incomplete.
        return assetInfo != null &&
               assetFile != null &&
               assetFile.length() == assetInfo.getFileSize();
    }

    private AssetInfo readAssetInfo(File infoFile) {
        FileInputStream fis = null;
        // Returns null if opening or parsing fails; the stream is closed either way.
        AssetInfo assetInfo = new AssetInfo();
        try {
            fis = new FileInputStream(infoFile);
            assetInfo.readFrom(fis);
        } catch (IOException ex) {
            assetInfo = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    // do nothing
                }
            }
        }
        return assetInfo;
    }

    private static String keyOf(AssetInfo assetInfo) {
        return buildKey(assetInfo.getId(), assetInfo.getType(), assetInfo.getQuality());
    }

    private static String buildKey(long id, int type, String quality) {
        return id + "_" + type + "_" + quality;
    }

    private static int indexOfQuality(String[] qualities, String quality) {
        int length = qualities.length;
        for (int i = 0; i < length; i++) {
            if (qualities[i].equals(quality)) return i;
        }
        // Falls back to the last tier, so an unknown or null quality widens the search to every
        // tier.
        return qualities.length - 1;
    }

    private synchronized boolean hasAnyAsset(long mediaId, int assetType, String[] qualities) {
        if (lru == null) return false;
        for (String quality : qualities) {
            String key = buildKey(mediaId, assetType, quality);
            if (isCached(key)) {
                return true;
            }
        }
        return false;
    }

    private synchronized boolean removeAssetVariants(long mediaId, int assetType, String[] qualities) {
        // Tries every quality tier and returns true if any non-empty asset or metadata file was
        // deleted; map entries are dropped even when a delete fails.
        if (lru == null) return false;
        boolean isDeleted = false;
        for (String quality : qualities) {
            String key = buildKey(mediaId, assetType, quality);
            File fileInfo = infoFiles.get(key);
            if (fileInfo != null) {
                // Leaves the LRU while its size can still be read; removal keeps the files.
                lru.remove(key);
                AssetInfo assetInfo = readAssetInfo(fileInfo);
                if (assetInfo != null) {
                    String assetKey = keyOf(assetInfo);
                    File assetFile = assetFiles.get(assetKey);
                    // Zero-length files are not deleted but still leave the map.
                    if (assetFile != null && assetFile.length() > 0 && assetFile.delete()) {
                        isDeleted = true;
                    }
                    assetFiles.remove(assetKey);
                }
                if (fileInfo.length() > 0 && fileInfo.delete()) {
                    isDeleted = true;
                }
                infoFiles.remove(key);
            }
        }

        return isDeleted;
    }

    public synchronized void clear() {
        if (lru == null) return;
        try {
            // evictAll reports each entry as evicted, so deleteEvicted removes its files; LruCache
            // throws IllegalStateException when sizes turn inconsistent, and clearing still goes
            // on.
            lru.evictAll();
        } catch (IllegalStateException ignored) {}
        infoFiles.clear();
        assetFiles.clear();
        deleteAllFiles();
    }

    /**
     * Capacity is counted in the units sizeOf returns, the recorded file size in bytes, so the
     * quota is a byte budget.
     */
    private final class AssetLruCache extends LruCache<String, File> {

        AssetLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, File value) {
            return sizeOfEntry(key, value);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, File oldValue, File newValue) {
            deleteEvicted(evicted, key, oldValue, newValue);
        }

        protected void deleteEvicted(boolean evicted, String key, File oldValue, File newValue) {
            // Plain removal, or a put of the same File, keeps the files; eviction or replacement
            // by a different File deletes the old asset and its metadata.
            if (!evicted && (newValue == null || oldValue.equals(newValue))) {
                return;
            }
            oldValue.delete();
            File info = infoFiles.remove(key);
            if (info != null) {
                info.delete();
            }
            assetFiles.remove(key);
        }

        /**
         * The recorded size is used so the reported size stays the same while a file is still
         * being written, as LruCache requires. File length is only the fallback, and a size past
         * the int range counts as Integer.MAX_VALUE.
         */
        protected int sizeOfEntry(String key, File value) {
            long size;
            File info = infoFiles.get(key);
            if (info != null) {
                AssetInfo assetInfo = readAssetInfo(info);
                if (assetInfo != null) {
                    size = assetInfo.getFileSize();
                } else {
                    size = value.length();
                }
            } else {
                size = value.length();
            }
            return (int) Math.min(size, Integer.MAX_VALUE);
        }
    }

    private static final class ModifiedTimeComparator implements Comparator<File> {

        @Override
        public int compare(File arg1, File arg2) {
            return compareModified(arg1, arg2);
        }

        public int compareModified(File f1, File f2) {
            // Null sorts first, then files by ascending modification time, so the oldest comes
            // first.
            if (f1 == null && f2 == null) return 0;
            if (f1 == null) return -1;
            if (f2 == null) return 1;
            long m1 = f1.lastModified();
            long m2 = f2.lastModified();
            if (m1 < m2) return -1;
            if (m1 == m2) return 0;
            return 1;
        }
    }

    private static final class NfoFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            // Suffix match is case-sensitive, so ".NFO" is not matched.
            return name.endsWith(".nfo");
        }
    }
}
