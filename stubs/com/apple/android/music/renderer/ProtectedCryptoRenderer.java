/*
 * Stand-in for the device's protected decryptor, which the project links against and which is not
 * served by any registry. It hands the work on to the JDK's AES (CTR mode): key from the crypto
 * info's a, IV from its b or zeros.
 */
package com.apple.android.music.renderer;

import com.apple.android.music.playback.render.crypto.CryptoSession;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ProtectedCryptoRenderer extends CryptoSession {

    private Cipher cipher;

    /**
     * @param mode a Cipher mode: 2 is {@link Cipher#DECRYPT_MODE}
     * @throws IllegalArgumentException when the key or IV is not usable for AES
     */
    public ProtectedCryptoRenderer(int type, byte[] key, byte[] iv, int mode) {
        try {
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv != null ? iv : new byte[16]));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("Protection type " + type + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void decrypt(ByteBuffer data) {
        ByteBuffer written = data.duplicate();
        written.flip();
        if (!written.hasRemaining()) {
            return; // an empty buffer, such as the end of the stream, has nothing to decrypt
        }
        byte[] bytes = new byte[written.remaining()];
        written.get(bytes);
        try {
            byte[] clear = cipher.update(bytes);
            ByteBuffer target = data.duplicate();
            target.position(0);
            target.put(clear);
        } catch (IllegalStateException e) {
            throw new IllegalStateException("Crypto session released", e);
        }
    }

    @Override
    public void release() {
        cipher = null;
    }
}
