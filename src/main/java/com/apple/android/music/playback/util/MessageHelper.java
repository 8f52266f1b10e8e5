/*
 * Splits a 64-bit value across arg1 and arg2 and rebuilds it; putLong and getLong are inverses.
 */
package com.apple.android.music.playback.util;

import android.os.Message;

/**
 * Carries a long in a Message's two int arguments, so that obj stays free for other data.
 */
public final class MessageHelper {

    private MessageHelper() {
    }

    public static Message putLong(Message message, long value) {
        message.arg1 = (int) (value >>> 32);
        message.arg2 = (int) value;
        return message;
    }

    public static long getLong(Message message) {
        // Masking arg2 stops its sign bits from filling the high half. For 0x1_FFFFFFFF, arg1 is 1
        // and arg2 is -1, and the mask turns -1 back into 0xFFFFFFFF.
        return ((long) message.arg1 << 32) | (message.arg2 & 0xFFFFFFFFL);
    }
}
