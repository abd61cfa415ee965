/*
 * Stand-in for Google's UMP form error (not served).
 */
package com.google.android.ump;

public class FormError {
    /**
     * Lacks INVALID_OPERATION and TIME_OUT, which the SDK defines.
     */
    public static final class ErrorCode {
        public static final int INTERNET_ERROR = 2;
        public static final int INTERNAL_ERROR = 1;

        private ErrorCode() {}
    }

    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
