/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a.h;

import java.util.Collections;
import java.util.List;

/**
 * A decoded subtitle: one cue from its time a on, or the end of the stream.
 */
public final class i {

    public final long a;
    private final a_2 cue;
    private final boolean endOfStream;

    public i(long timeUs, a_2 cue, boolean endOfStream) {
        this.a = timeUs;
        this.cue = cue;
        this.endOfStream = endOfStream;
    }

    /** Whether it marks the end of the stream. */
    public boolean c() {
        return endOfStream;
    }

    /** Releases the buffer. */
    public void e() {
    }

    /** The index of the first event after the position. */
    public int a(long positionUs) {
        return positionUs < a ? 0 : 1;
    }

    /** The cues at the position. */
    public List<a_2> b(long positionUs) {
        return positionUs >= a && cue != null ? Collections.singletonList(cue) : Collections.emptyList();
    }

    /** The number of events. */
    public int b() {
        return 1;
    }

    /** The time of the event at the index. */
    public long a(int index) {
        return a;
    }
}
