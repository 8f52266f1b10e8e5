/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a.h;

/**
 * A subtitle decoder.
 */
public interface e_2 {

    /** A free input buffer, or null when none is free. */
    h a() throws f_2;

    /** Queues a filled input buffer. */
    void a(h inputBuffer) throws f_2;

    /** The next decoded output buffer, or null. */
    i b() throws f_2;

    /** The playback position. */
    void a(long positionUs);

    /** Drops everything queued. */
    void c();

    /** Releases the decoder. */
    void d();
}
