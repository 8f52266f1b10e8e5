/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a.j;

import android.net.Uri;

/**
 * What to open: a_4 the URI, f the key.
 */
public final class e {

    public final Uri a_4;
    public final String f;

    public e(Uri uri, String key) {
        this.a_4 = uri;
        this.f = key;
    }
}
