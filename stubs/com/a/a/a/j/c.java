/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a.j;

import android.net.Uri;

/**
 * A source of bytes.
 */
public interface c {

    /** Opens the source; returns the length, or 0 when unknown. */
    long a(e dataSpec);

    /** Reads up to readLength bytes; -1 at the end. */
    int a(byte[] buffer, int offset, int readLength);

    /** The opened URI. */
    Uri a();

    /** Closes the source. */
    void b();
}
