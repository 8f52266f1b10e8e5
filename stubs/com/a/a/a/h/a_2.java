/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a.h;

/**
 * A cue: a its text.
 */
public final class a_2 {

    public final CharSequence a;

    public a_2(CharSequence text) {
        this.a = text;
    }
}
