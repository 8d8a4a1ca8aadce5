/*
 * Ad error holding a numeric code and its message text.
 */
package com.windmill.sdk;

/**
 * Stand-in for the ad SDK's error (com.windmill.sdk is not served).
 */
public class WindMillError {

    public static final int ERROR_NO_FILL = 600100;

    private final int errorCode;
    private final String message;

    public WindMillError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "WindMillError{" + errorCode + ", " + message + "}";
    }
}
