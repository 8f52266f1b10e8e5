/*
 * Turns encoded text samples into cue lists for an output. Samples go into a decoder from the
 * factory, and each buffer is decrypted first when it carries key data. Decoded output buffers are
 * tracked by an index over their event times, and cues are published whenever that index or the
 * current buffer changes. Cues reach the output either through a Handler on the given looper or by
 * a direct call. The pendingState field orders decoder replacement: 1 means a flagged buffer must
 * still be queued, 2 means output is draining before the decoder is rebuilt, and 0 means nothing
 * is pending.
 */
package com.apple.android.music.playback.render;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.a.a.a.b.a;
import com.a.a.a.d_2;
import com.a.a.a.h.e_2;
import com.a.a.a.h.f_2;
import com.a.a.a.h.g_2;
import com.a.a.a.h.i;
import com.a.a.a.h.j;
import com.a.a.a.j_2;
import com.a.a.a.k_2;
import com.apple.android.music.playback.render.crypto.CryptoSession;
import com.apple.android.music.renderer.ProtectedCryptoRenderer;

import java.util.Collections;
import java.util.List;

public final class TextRenderer extends com.a.a.a.a_2 implements Handler.Callback {
    private final g_2 decoderFactory;
    private boolean inputEnded;
    private e_2 decoder;
    private final j textOutput;
    private boolean outputEnded;
    private int outputIndex;
    private final k_2 formatHolder;
    private int pendingState = 0;
    private j_2 format;
    private com.a.a.a.h.h inputBuffer;
    private i outputBuffer;
    private i nextOutputBuffer;
    private final Handler outputHandler;
    private a cryptoInfo = null;
    private CryptoSession cryptoSession = null;

    public TextRenderer(j output, Looper outputLooper) {
        this(output, outputLooper, g_2.a);
    }

    public TextRenderer(j output, Looper outputLooper, g_2 decoderFactory) {
        super(3);
        this.textOutput = com.a.a.a.k.a.a(output);
        // With a null looper there is no handler, so cues go to the output directly on the
        // rendering thread.
        this.outputHandler = outputLooper == null ? null : new Handler(outputLooper, this);
        this.decoderFactory = decoderFactory;
        this.formatHolder = new k_2();
    }

    @Override
    public boolean e() {
        return true;
    }

    @Override
    public int a(j_2 format) {
        if (this.decoderFactory.a(format)) {
            return a(null, format.i) ? 4 : 2;
        } else {
            return com.a.a.a.k.f.c(format.f) ? 1 : 0;
        }
    }

    @Override
    protected void a(j_2[] formats, long offsetUs) {
        // Only the first format is used. If a decoder already exists it is not swapped here;
        // pendingState 1 makes the render loop swap it after the queued data has been consumed.
        this.format = formats[0];
        this.formatHolder.a = this.format;
        if (this.decoder != null) {
            this.pendingState = 1;
        } else {
            this.decoder = this.decoderFactory.b(this.format);
        }
    }

    @Override
    protected void a(long positionUs, boolean joining) {
        // Shown cues are cleared first. A pending replacement is finished at once instead of
        // resetting the old decoder.
        clearOutput();
        this.inputEnded = false;
        this.outputEnded = false;
        if (this.pendingState != 0) {
            recreateDecoder();
            return;
        }
        releaseBuffers();
        this.decoder.c();
    }

    @Override
    public void a(long positionUs, long elapsedRealtimeUs) throws d_2 {
        // Once outputEnded is set, no more work is done until a reset clears it.
        if (!this.outputEnded) {
            if (this.nextOutputBuffer == null) {
                this.decoder.a(positionUs);
                try {
                    this.nextOutputBuffer = this.decoder.b();
                } catch (f_2 e) {
                    throw d_2.a(e, A());
                }
            }
            // Cues are advanced and input is fed only while q() returns 2.
            if (q() == 2) {
                boolean textRendererNeedsUpdate = false;
                if (this.outputBuffer != null) {
                    // Moves outputIndex past every event time at or before the position. For
                    // example, with events at 0, 500 and 900 us, index 0 and position 600, the
                    // index moves to 2 and the next peek returns 900.
                    for (long nextEventTime = peekNextEventTime(); nextEventTime <= positionUs; nextEventTime = peekNextEventTime()) {
                        this.outputIndex++;
                        textRendererNeedsUpdate = true;
                    }
                }
                if (this.nextOutputBuffer != null) {
                    // A next buffer for which c() is true ends output only when the current buffer
                    // has no events left and nothing was updated in this call. If pendingState is
                    // 2, the decoder is rebuilt instead.
                    if (this.nextOutputBuffer.c()) {
                        if (!textRendererNeedsUpdate && peekNextEventTime() == Long.MAX_VALUE) {
                            if (this.pendingState == 2) {
                                recreateDecoder();
                            } else {
                                releaseBuffers();
                                this.outputEnded = true;
                            }
                        }
                    } else if (this.nextOutputBuffer.a <= positionUs) {
                        if (this.outputBuffer != null) {
                            this.outputBuffer.e();
                        }
                        this.outputBuffer = this.nextOutputBuffer;
                        this.nextOutputBuffer = null;
                        this.outputIndex = this.outputBuffer.a(positionUs);
                        textRendererNeedsUpdate = true;
                    }
                }
                if (textRendererNeedsUpdate) {
                    dispatchOutput(this.outputBuffer.b(positionUs));
                }
                // While pendingState is 2, no input is fed, so the old decoder only drains until
                // the check above rebuilds it.
                if (this.pendingState != 2) {
                    while (!this.inputEnded) {
                        try {
                            if (this.inputBuffer == null) {
                                this.inputBuffer = this.decoder.a();
                                // If the decoder hands out no input buffer, feeding stops for this
                                // call and resumes on the next one.
                                if (this.inputBuffer == null) {
                                    return;
                                }
                            }
                            // The flagged buffer is queued in place of a sample, and pendingState
                            // 2 stops any further feeding until the rebuild.
                            if (this.pendingState == 1) {
                                this.inputBuffer.a_(4);
                                this.decoder.a(this.inputBuffer);
                                this.inputBuffer = null;
                                this.pendingState = 2;
                                return;
                            }
                            // The final argument is true only while no format is known yet.
                            int result = a(this.formatHolder, this.inputBuffer, this.format == null);
                            // -5 takes the new format from formatHolder and rebuilds any decoder.
                            // -3 stops feeding. -4 decrypts and queues the buffer. Any other code
                            // simply loops again.
                            if (result == -5) {
                                this.format = this.formatHolder.a;
                                if (this.decoder != null) {
                                    recreateDecoder();
                                }
                            } else if (result != -4) {
                                if (result == -3) {
                                    return;
                                }
                            } else {
                                try {
                                    // A new session is built only when the buffer's key data
                                    // differs from the last one seen, and the old session is
                                    // released first. Consecutive buffers with equal data
                                    // therefore reuse one session.
                                    if (!(this.cryptoInfo != null && this.cryptoInfo.equals(this.inputBuffer.b))) {
                                        this.cryptoInfo = new a(this.inputBuffer.b);
                                        if (this.cryptoSession != null) {
                                            this.cryptoSession.release();
                                            this.cryptoSession = null;
                                        }
                                        // A session is made only when at least one of the two
                                        // arrays is non-empty and c is 2, 3, 5, 6 or 7. Any other
                                        // case leaves cryptoSession null, so decrypt is skipped.
                                        if ((this.cryptoInfo.a != null && this.cryptoInfo.a.length > 0) || (this.cryptoInfo.b != null && this.cryptoInfo.b.length > 0)) {
                                            if (this.cryptoInfo.c == 3) {
                                                // Only c equal to 3 passes the second array b to the
                                                // session.
                                                this.cryptoSession = new ProtectedCryptoRenderer(3, this.cryptoInfo.a, this.cryptoInfo.b, 2);
                                            } else if (this.cryptoInfo.c == 2) {
                                                this.cryptoSession = new ProtectedCryptoRenderer(2, this.cryptoInfo.a, null, 2);
                                            } else if (this.cryptoInfo.c == 6) {
                                                this.cryptoSession = new ProtectedCryptoRenderer(6, this.cryptoInfo.a, null, 2);
                                            } else if (this.cryptoInfo.c == 5 || this.cryptoInfo.c == 7) {
                                                this.cryptoSession = new ProtectedCryptoRenderer(this.cryptoInfo.c, this.cryptoInfo.a, null, 2);
                                            }
                                        }
                                    }
                                    if (this.cryptoSession != null) {
                                        this.cryptoSession.decrypt(this.inputBuffer.c);
                                    }
                                } catch (RuntimeException e) {
                                    // Runtime failures from building a session or decrypting are
                                    // rethrown as d_2 through the same wrapper the decoder errors
                                    // use.
                                    throw d_2.a(e, A());
                                }
                                if (this.inputBuffer.c()) {
                                    this.inputEnded = true;
                                } else {
                                    // For buffers where c() is false, field e is copied from the
                                    // format in formatHolder and h() is called before the buffer
                                    // is queued.
                                    this.inputBuffer.e = this.formatHolder.a.w;
                                    this.inputBuffer.h();
                                }
                                this.decoder.a(this.inputBuffer);
                                this.inputBuffer = null;
                            }
                        } catch (f_2 e) {
                            throw d_2.a(e, A());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void d() {
        // Clears cues and releases the decoder, then drops the crypto session and key data, so the
        // next buffer with key data builds a fresh session.
        this.format = null;
        clearOutput();
        releaseDecoder();
        if (this.cryptoSession != null) {
            this.cryptoSession.release();
            this.cryptoSession = null;
        }
        if (this.cryptoInfo != null) {
            this.cryptoInfo.a();
            this.cryptoInfo = null;
        }
    }

    @Override
    public boolean f() {
        return this.outputEnded;
    }

    private void releaseBuffers() {
        if (this.inputBuffer != null && this.inputBuffer.b != null) {
            this.inputBuffer.b.a();
        }
        this.inputBuffer = null;
        // -1 makes peekNextEventTime return Long.MAX_VALUE until a new output buffer is adopted.
        this.outputIndex = -1;
        if (this.outputBuffer != null) {
            this.outputBuffer.e();
            this.outputBuffer = null;
        }
        if (this.nextOutputBuffer != null) {
            this.nextOutputBuffer.e();
            this.nextOutputBuffer = null;
        }
    }

    private void releaseDecoder() {
        releaseBuffers();
        this.decoder.d();
        this.decoder = null;
        // Resetting pendingState means a rebuilt decoder starts with no replacement pending.
        this.pendingState = 0;
    }

    private void recreateDecoder() {
        releaseDecoder();
        this.decoder = this.decoderFactory.b(this.format);
    }

    private long peekNextEventTime() {
        // Long.MAX_VALUE signals that the current buffer has no further events. Both the advance
        // loop and the end-of-output check depend on it.
        if (this.outputIndex == -1 || this.outputIndex >= this.outputBuffer.b()) {
            return Long.MAX_VALUE;
        }
        return this.outputBuffer.a(this.outputIndex);
    }

    private void dispatchOutput(List<com.a.a.a.h.a_2> cues) {
        // Null cue lists are dropped. clearOutput passes an empty list instead, which still
        // reaches the output.
        if (cues != null) {
            if (this.outputHandler != null) {
                // 0 is the only message code that handleMessage accepts.
                this.outputHandler.obtainMessage(0, cues).sendToTarget();
            } else {
                emitCues(cues);
            }
        }
    }

    private void clearOutput() {
        dispatchOutput(Collections.emptyList());
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any other message code is treated as a misuse and throws.
        if (msg.what != 0) {
            throw new IllegalStateException();
        }
        emitCues((List) msg.obj);
        return true;
    }

    private void emitCues(List<com.a.a.a.h.a_2> cues) {
        this.textOutput.a(cues);
    }
}
