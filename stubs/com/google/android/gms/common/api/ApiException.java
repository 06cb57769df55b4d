package com.google.android.gms.common.api;

/** Stand-in for Google Play services' ApiException: not the real library; a status code and its message. */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
