/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a.b;

import java.util.Arrays;

/**
 * A sample's crypto info: a the key, b the IV, c the protection type.
 */
public final class a {

    public byte[] a;
    public byte[] b;
    public int c;

    public a() {
    }

    public a(a other) {
        this.a = other.a == null ? null : other.a.clone();
        this.b = other.b == null ? null : other.b.clone();
        this.c = other.c;
    }

    /** Clears the info. */
    public void a() {
        a = null;
        b = null;
        c = 0;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof a)) {
            return false;
        }
        a that = (a) other;
        return c == that.c && Arrays.equals(a, that.a) && Arrays.equals(b, that.b);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Arrays.hashCode(a) + Arrays.hashCode(b)) + c;
    }
}
