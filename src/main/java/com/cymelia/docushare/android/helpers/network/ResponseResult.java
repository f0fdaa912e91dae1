package com.cymelia.docushare.android.helpers.network;

import java.util.List;

import org.apache.http.Header;

/**
 * A common class to return response results to upper levels.
 * Currently it includes http response headers and response payload.
 */
public class ResponseResult<R> {

    public final R payload;
    /**
     * Every response header as received; NetworkHelper always supplies a list, which may be empty.
     */
    public final List<Header> headers;

    public ResponseResult(R payload, List<Header> headers) {
        this.payload = payload;
        this.headers = headers;
    }
}
