/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a.h;

import com.a.a.a.b.a;

import java.nio.ByteBuffer;

/**
 * A subtitle sample: b its crypto info, c its data, d its time, e the subsample offset.
 */
public final class h {

    public final a b = new a();
    public ByteBuffer c;
    public long d;
    public long e;
    private int flags;

    /** Adds a flag; 4 marks the end of the stream. */
    public void a_(int flag) {
        flags |= flag;
    }

    /** Whether it marks the end of the stream. */
    public boolean c() {
        return (flags & 4) != 0;
    }

    /** Makes the data written so far readable. */
    public void h() {
        c.flip();
    }

    /** Empties the buffer for reuse. */
    public void clear() {
        flags = 0;
        c = null;
        d = 0;
        e = 0;
        b.a();
    }
}
