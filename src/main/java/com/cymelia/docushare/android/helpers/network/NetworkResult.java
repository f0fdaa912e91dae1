package com.cymelia.docushare.android.helpers.network;

/**
 * NetworkResult
 *
 * @param <R> ResponseResult payload type
 * @param <E> type of the error held on failure
 */
public class NetworkResult<R, E extends Exception> {

    /**
     * A success holds a responseResult and a null error, and a failure holds the reverse; check
     * isSuccess before reading either.
     */
    public final ResponseResult<R> responseResult;
    public final E                 error;
    public final boolean           isSuccess;

    public NetworkResult(ResponseResult<R> responseResult) {
        this.responseResult = responseResult;
        this.error = null;
        this.isSuccess = true;
    }

    public NetworkResult(E exception) {
        this.responseResult = null;
        this.error = exception;
        this.isSuccess = false;
    }
}
