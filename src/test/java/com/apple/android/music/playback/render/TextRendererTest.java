/*
 * Drives TextRenderer through its base-class calls with a scripted sample source, checking the
 * strings recorded in shown, one per cue update. Each test queues clear or AES/CTR-encrypted text
 * samples, and sometimes j_2 entries, into samples, then calls render at a list of positions. The
 * stream lambda answers each read by polling that queue. A counting wrapper around the default
 * factory g_2.a records how many decoders are made. The output looper is either null, so updates
 * go straight to shown, or the main looper, which must be idled before they appear.
 */
package com.apple.android.music.playback.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.a.a.a.SampleStream;
import com.a.a.a.d_2;
import com.a.a.a.h.a_2;
import com.a.a.a.h.e_2;
import com.a.a.a.h.g_2;
import com.a.a.a.h.h;
import com.a.a.a.j_2;
import com.a.a.a.k_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class TextRendererTest {

    private static final j_2 PLAIN = new j_2("text/plain", null, 0);

    /**
     * Each cue update as one string: the joined text of its cues, or "" when the update has no
     * cue.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * Scripted input, read in order by stream: j_2 entries and Samples; once it is empty, every
     * read returns -3.
     */
    private final ArrayDeque<Object> samples = new ArrayDeque<>();
    /**
     * Incremented on every b call of the counting factory.
     */
    private int decodersCreated;

    /** A sample: its time, its bytes, and the key and crypto type it is protected with. */
    private static final class Sample {
        final long timeUs;
        final byte[] data;
        final byte[] key;
        final int cryptoType;

        Sample(long timeUs, byte[] data, byte[] key, int cryptoType) {
            this.timeUs = timeUs;
            this.data = data;
            this.key = key;
            this.cryptoType = cryptoType;
        }
    }

    /**
     * Maps each polled entry to a read result: -3 when the queue is empty, -5 after a j_2 entry is
     * put into holder.a, -4 for a Sample. Key and crypto type go into buffer.b before the data
     * check, so an end-of-stream sample carries them too.
     */
    private final SampleStream stream = (k_2 holder, h buffer, boolean formatRequired) -> {
        Object next = samples.poll();
        if (next == null) {
            return -3;
        }
        if (next instanceof j_2) {
            holder.a = (j_2) next;
            return -5;
        }
        Sample sample = (Sample) next;
        buffer.b.a = sample.key;
        buffer.b.c = sample.cryptoType;
        // A Sample with null data marks the end of the stream: flag 4 and an empty buffer, with no
        // time set.
        if (sample.data == null) {
            buffer.a_(4);
            buffer.c = ByteBuffer.allocate(0);
            return -4;
        }
        // put leaves the position after the data, so the bytes are readable only after a flip.
        buffer.c = ByteBuffer.allocate(sample.data.length).put(sample.data);
        buffer.d = sample.timeUs;
        return -4;
    };

    private TextRenderer renderer(Looper outputLooper) {
        // Delegates both methods to g_2.a, which accepts only text/plain and decodes each sample
        // as UTF-8 into one cue, counting each decoder it creates.
        g_2 counting = new g_2() {
            @Override
            public boolean a(j_2 format) {
                return g_2.a.a(format);
            }

            @Override
            public e_2 b(j_2 format) {
                decodersCreated++;
                return g_2.a.b(format);
            }
        };
        TextRenderer renderer = new TextRenderer(cues -> {
            StringBuilder text = new StringBuilder();
            for (a_2 cue : cues) {
                text.append(cue.a);
            }
            shown.add(text.toString());
        }, outputLooper, counting);
        // Enabled at position 0 with PLAIN as the only format and then started, before any render
        // call.
        renderer.enable(new j_2[]{PLAIN}, stream, 0);
        renderer.start();
        return renderer;
    }

    /**
     * Queues a clear sample: UTF-8 bytes, no key, crypto type 0.
     */
    private void add(long timeUs, String text) {
        samples.add(new Sample(timeUs, text.getBytes(StandardCharsets.UTF_8), null, 0));
    }

    /**
     * One render call per position, each with elapsed real time 0.
     */
    private void render(TextRenderer renderer, long... positionsUs) throws d_2 {
        for (long position : positionsUs) {
            renderer.a(position, 0);
        }
    }

    @Test
    public void cuesReachTheOutputInOrderUntilTheStreamEnds() throws d_2 {
        // Trace: 0 gives the empty update, 100 shows one, 150 changes nothing, 200 shows two; by
        // 400 the end-of-stream sample has been read and f() is true, and resetting to 0 then adds
        // a fourth, empty update.
        TextRenderer renderer = renderer(null);
        add(100, "one");
        add(200, "two");
        samples.add(new Sample(0, null, null, 0));
        render(renderer, 0, 100, 150, 200, 300, 400);
        assertEquals(List.of("", "one", "two"), shown);
        assertTrue(renderer.f());

        renderer.resetPosition(0);
        assertEquals("", shown.get(3));
    }

    @Test
    public void cuesGoThroughTheOutputLooperWhenGiven() throws d_2 {
        // With the main looper as output, updates are only posted to it; nothing reaches shown
        // until that looper is idled.
        TextRenderer renderer = renderer(Looper.getMainLooper());
        add(100, "one");
        render(renderer, 0, 100);
        assertEquals(List.of(), shown);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("", "one"), shown);
    }

    @Test
    public void formatSupportFollowsFactoryDrmAndMimeType() {
        // 4 needs a MIME type the factory accepts and a null second constructor argument;
        // text/vtt, which the factory rejects, gets 1, and audio/mp4 gets 0.
        TextRenderer renderer = renderer(null);
        assertEquals(4, renderer.a(PLAIN));
        assertEquals(2, renderer.a(new j_2("text/plain", new Object(), 0)));
        assertEquals(1, renderer.a(new j_2("text/vtt", null, 0)));
        assertEquals(0, renderer.a(new j_2("audio/mp4", null, 0)));
    }

    @Test
    public void formatChangeMidStreamRecreatesTheDecoder() throws d_2 {
        // The j_2 entry between the samples is read during the jump from 0 to 300; the test
        // expects a second decoder and only "two" to be shown, never "one".
        TextRenderer renderer = renderer(null);
        add(100, "one");
        samples.add(new j_2("text/plain", null, 50));
        add(200, "two");
        render(renderer, 0, 300);
        assertEquals(2, decodersCreated);
        assertEquals(List.of("", "two"), shown);
    }

    @Test
    public void protectedSamplesAreDecryptedWithOneSessionPerCryptoInfo() throws Exception {
        // cipher.update carries the CTR keystream on, so "more" is encrypted 6 bytes in, after
        // "secret", and decrypts only if the session that read the first sample, with the same key
        // and type 2, continues. Re-initializing with otherKey restarts the keystream for "again",
        // which has its own key and type 6 and so needs a session of its own.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        samples.add(new Sample(100, cipher.update("secret".getBytes(StandardCharsets.UTF_8)), key, 2));
        samples.add(new Sample(200, cipher.update("more".getBytes(StandardCharsets.UTF_8)), key, 2));
        byte[] otherKey = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(otherKey, "AES"), new IvParameterSpec(new byte[16]));
        samples.add(new Sample(300, cipher.update("again".getBytes(StandardCharsets.UTF_8)), otherKey, 6));
        TextRenderer renderer = renderer(null);
        render(renderer, 0, 100, 200, 300);
        assertEquals(List.of("", "secret", "more", "again"), shown);
    }

    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /**
     * A fresh cipher with a zero IV on every call, so each result starts the keystream at zero,
     * unlike the chained update calls above.
     */
    private static byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aProtectedStreamPlaysToItsEnd() throws Exception {
        // The end-of-stream sample carries the same key and type 3 as the encrypted one, and the
        // stream must still end.
        samples.add(new Sample(100, encrypt("secret"), KEY, 3));
        samples.add(new Sample(0, null, KEY, 3));
        TextRenderer renderer = renderer(null);
        render(renderer, 0, 100, 200);
        assertEquals(List.of("", "secret"), shown);
        assertTrue(renderer.f());
    }

    @Test
    public void aClearSampleAfterProtectedOnesDecodesAsItIs() throws Exception {
        // A sample with no key and type 0 after an encrypted one is expected to be decoded without
        // decryption.
        samples.add(new Sample(100, encrypt("secret"), KEY, 3));
        add(200, "clear");
        TextRenderer renderer = renderer(null);
        render(renderer, 0, 100, 200);
        assertEquals(List.of("", "secret", "clear"), shown);
    }

    @Test
    public void decoderErrorBecomesARendererError() {
        TextRenderer renderer = renderer(null);
        // 0xFF and 0xFE are not valid UTF-8, so the default decoder throws f_2; the renderer is
        // expected to rethrow it as d_2 with rendererIndex 0, the base class's default, since
        // setIndex is never called.
        samples.add(new Sample(100, new byte[]{(byte) 0xFF, (byte) 0xFE}, null, 0));
        try {
            render(renderer, 0);
            fail();
        } catch (d_2 expected) {
            assertEquals(0, expected.rendererIndex);
        }
    }
}
