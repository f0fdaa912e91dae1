/*
 * Carries an HTTP status code inside an IOException. The whole status line becomes the message,
 * and the numeric code is kept for callers that branch on it.
 */
package com.cymelia.docushare.android.helpers.network;

import java.io.IOException;

import org.apache.http.StatusLine;

/**
 * Thrown when the server answers with a status the caller does not accept. It is an IOException,
 * so it travels as the error of a NetworkResult like any other network failure.
 */
public class BadHttpStatusException extends IOException {

    private final int statusCode;

    /**
     * The message is the whole status line, e.g. "HTTP/1.1 404 Not Found".
     */
    public BadHttpStatusException(StatusLine statusLine) {
        // statusLine must not be null, because getStatusCode is called on it on the next line.
        super(String.valueOf(statusLine));
        this.statusCode = statusLine.getStatusCode();
    }

    public int getStatusCode() {
        return statusCode;
    }

}
