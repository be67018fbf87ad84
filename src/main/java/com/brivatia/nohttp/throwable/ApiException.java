package com.brivatia.nohttp.throwable;

/**
 * A request that failed: the HTTP status (or 1000 when no answer came) and the response body,
 * which callers parse as JSON.
 */
public class ApiException extends Exception {
    private final int errorCode;
    private final String errorMsg;

    public ApiException(int errorCode, String errorMsg) {
        this(errorCode, errorMsg, null);
    }

    public ApiException(int errorCode, String errorMsg, Throwable cause) {
        super(errorMsg, cause);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
