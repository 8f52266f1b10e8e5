/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a;

/**
 * A renderer's error.
 */
public final class d_2 extends Exception {

    public final int rendererIndex;

    private d_2(Exception cause, int rendererIndex) {
        super(cause);
        this.rendererIndex = rendererIndex;
    }

    public static d_2 a(Exception cause, int rendererIndex) {
        return new d_2(cause, rendererIndex);
    }
}
