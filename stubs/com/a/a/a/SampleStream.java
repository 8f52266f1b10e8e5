/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a;

/**
 * The samples a renderer reads: formats and buffers.
 */
public interface SampleStream {

    /**
     * @return -5 when a format was put in the holder, -4 when the buffer was filled, -3 when
     *         nothing was read
     */
    int read(k_2 formatHolder, com.a.a.a.h.h buffer, boolean formatRequired);
}
