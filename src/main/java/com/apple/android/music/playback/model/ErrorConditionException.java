/*
 * IOException that keeps the numeric code of the refusal beside its message, read back through
 * getErrorCode.
 */
package com.apple.android.music.playback.model;

import java.io.IOException;

/**
 * A request refused for a condition that carries an error code, such as 3770 for a missing age
 * verification.
 */
public class ErrorConditionException extends IOException {

    private final int errorCode;

    public ErrorConditionException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
