/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a;

/**
 * Renderer base. States: 0 disabled, 1 enabled, 2 started.
 */
public abstract class a_2 {

    private int state;
    private int index;
    private SampleStream stream;

    protected a_2(int trackType) {
    }

    /** The renderer's state. */
    public final int q() {
        return state;
    }

    /** The renderer's index in its host. */
    public final int A() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    /** Support of a format: 0 none, 1 the type only, 2 not with its DRM, 4 full. */
    public abstract int a(j_2 format);

    /** Renders up to the position. */
    public abstract void a(long positionUs, long elapsedRealtimeUs) throws d_2;

    /** Whether it is ready. */
    public abstract boolean e();

    /** Whether it has ended. */
    public abstract boolean f();

    /** The stream's formats changed. */
    protected void a(j_2[] formats, long offsetUs) {
    }

    /** The position was reset. */
    protected void a(long positionUs, boolean joining) {
    }

    /** The renderer is disabled. */
    protected void d() {
    }

    /**
     * Reads from the stream: -5 put a format in the holder, -4 filled the buffer, -3 read nothing.
     */
    protected final int a(k_2 formatHolder, com.a.a.a.h.h buffer, boolean formatRequired) {
        return stream.read(formatHolder, buffer, formatRequired);
    }

    /** DRM data can be handled only with a session manager. */
    protected static boolean a(Object drmSessionManager, Object drmInitData) {
        return drmInitData == null || drmSessionManager != null;
    }

    public final void enable(j_2[] formats, SampleStream stream, long positionUs) {
        this.stream = stream;
        state = 1;
        a(formats, 0);
        a(positionUs, false);
    }

    public final void start() {
        state = 2;
    }

    public final void resetPosition(long positionUs) {
        a(positionUs, false);
    }

    public final void disable() {
        state = 0;
        d();
        stream = null;
    }
}
