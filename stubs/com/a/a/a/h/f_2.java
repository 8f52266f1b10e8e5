/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a.h;

/**
 * A subtitle decoder's error.
 */
public class f_2 extends Exception {

    public f_2(String message) {
        super(message);
    }
}
