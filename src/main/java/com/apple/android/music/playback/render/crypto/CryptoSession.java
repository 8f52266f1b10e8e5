/*
 * Abstract base whose subclasses supply the in-place decrypt and a release step.
 */
package com.apple.android.music.playback.render.crypto;

import java.nio.ByteBuffer;

/**
 * Decrypts protected samples in place.
 */
public abstract class CryptoSession {

    /**
     * Decrypts in place the bytes written to the buffer so far, from 0 to its position, which
     * stays where it was.
     */
    public abstract void decrypt(ByteBuffer data);

    public abstract void release();
}
