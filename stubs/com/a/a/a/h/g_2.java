/*
 * Stand-in for the obfuscated media player library the project links against (not served by any
 * registry): only the members TextRenderer and FootHillDataSource use, plus what a host needs to
 * drive a renderer. Own code, written from its callers.
 */
package com.a.a.a.h;

import com.a.a.a.j_2;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Creates subtitle decoders. The default a decodes each text/plain sample into one cue, shown from
 * the sample's time until the next sample's.
 */
public interface g_2 {

    g_2 a = new g_2() {
        @Override
        public boolean a(j_2 format) {
            return "text/plain".equals(format.f);
        }

        @Override
        public e_2 b(j_2 format) {
            return new PlainTextDecoder();
        }
    };

    boolean a(j_2 format);

    e_2 b(j_2 format);

    final class PlainTextDecoder implements e_2 {

        private final h input = new h();
        private final ArrayDeque<i> outputs = new ArrayDeque<>();
        private boolean inputTaken;

        @Override
        public h a() {
            if (inputTaken) {
                return null;
            }
            inputTaken = true;
            input.clear();
            return input;
        }

        @Override
        public void a(h inputBuffer) throws f_2 {
            inputTaken = false;
            if (inputBuffer.c()) {
                outputs.add(new i(Long.MAX_VALUE, null, true));
                return;
            }
            String cue;
            try {
                cue = StandardCharsets.UTF_8.newDecoder().decode(inputBuffer.c).toString();
            } catch (CharacterCodingException e) {
                throw new f_2("Not a UTF-8 text sample");
            }
            outputs.add(new i(inputBuffer.d + inputBuffer.e, new a_2(cue), false));
        }

        @Override
        public i b() {
            return outputs.poll();
        }

        @Override
        public void a(long positionUs) {
        }

        @Override
        public void c() {
            outputs.clear();
            inputTaken = false;
        }

        @Override
        public void d() {
            c();
        }
    }
}
