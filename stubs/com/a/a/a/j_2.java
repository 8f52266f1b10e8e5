/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a;

/**
 * A format: f its mime type, i its DRM data (null when none), w the subsample offset.
 */
public final class j_2 {

    public final String f;
    public final Object i;
    public final long w;

    public j_2(String mimeType, Object drmInitData, long subsampleOffsetUs) {
        this.f = mimeType;
        this.i = drmInitData;
        this.w = subsampleOffsetUs;
    }
}
