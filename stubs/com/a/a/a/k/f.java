/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a.k;

/**
 * Mime types.
 */
public final class f {

    private f() {
    }

    /** Whether the mime type is a text type. */
    public static boolean c(String mimeType) {
        return mimeType != null && mimeType.startsWith("text/");
    }
}
