/*
 * Serves a key, fetched from FootHillClient, as a readable byte stream. a(e) stores the uri,
 * parses the key format and version from the spec and clears any held key. The first read then
 * requests the key, and each later read copies the next chunk until the bytes run out and -1 is
 * returned. Reads need a prior call to a(e), since the request uses the uri and format fields it
 * sets.
 */
package com.apple.android.music.playback.foothill;

import android.net.Uri;

import com.a.a.a.j.c;
import com.a.a.a.j.e;
import com.apple.android.music.foothill.FootHillClient;
import com.apple.android.music.playback.environment.PlaybackEnvironment;

public class FootHillDataSource implements c {


    private final PlaybackEnvironment settings;
    private final int assetId;
    private final String itemKey;
    private final Uri keyUri;
    private final Uri dataUri;
    private final boolean localOnly;

    private Uri uri;
    private String keyFormat;
    private String keyFormatVersion;

    private byte[] keyData;
    private int readOffset;

    public FootHillDataSource(PlaybackEnvironment settings, int assetId, String itemKey, Uri keyUri, Uri dataUri, boolean localOnly) {

        this.settings = settings;
        this.assetId = assetId;
        this.itemKey = itemKey;
        this.keyUri = keyUri;
        this.dataUri = dataUri;
        this.localOnly = localOnly;
    }

    @Override
    public long a(e dataSpec) {
        uri = dataSpec.a_4;
        // The key string carries the format after "fmt:" and its version after "fmtVer:"
        int index = dataSpec.f.lastIndexOf("fmtVer:");
        // For "fmt:abcfmtVer:2", index is 7, so keyFormat is "abc" and the version is "2"; the
        // text must start with "fmt:" and contain "fmtVer:", or substring throws.
        keyFormat = dataSpec.f.substring("fmt:".length(), index);
        keyFormatVersion = dataSpec.f.substring(index + "fmtVer:".length());

        // Clearing the key makes the first read after each open request a fresh key.
        keyData = null;

        return 0;
    }

    @Override
    public int a(byte[] bytes, int offset, int readLength) {

        if (keyData == null) {

            String keyUriStr = (keyUri != null ? keyUri.toString() : "");
            String dataUriStr = (dataUri != null ? dataUri.toString() : "");
            // A null key or data URI is passed as an empty string.
            String keyDataS = FootHillClient.getInstance().requestKey(settings,itemKey, uri.toString(), keyFormat, keyFormatVersion, keyUriStr, dataUriStr, localOnly);
            keyData = keyDataS.getBytes();
            readOffset = 0;

        }

        int numOfBytes = -1;

        // With a 10-byte key and readLength 4, reads return 4, 4, 2 and then -1 once readOffset
        // reaches the length.
        if (keyData.length > readOffset) {

            numOfBytes = Math.min(keyData.length - readOffset, readLength);

            System.arraycopy(keyData, readOffset, bytes, offset, numOfBytes);

            readOffset += numOfBytes;
        }

        return numOfBytes;
    }

    @Override
    public Uri a() {

        return uri;
    }

    /**
     * Does nothing; the held key remains until the next open clears it.
     */
    @Override
    public void b() {
    }
}
