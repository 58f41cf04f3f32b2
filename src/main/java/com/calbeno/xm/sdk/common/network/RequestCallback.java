/*
 * AsyncHttpRequest posts each result to one of these three methods: a stored body, a fresh body,
 * or a status with its cause.
 */
package com.calbeno.xm.sdk.common.network;

/**
 * The outcome of an AsyncHttpRequest, told on the main thread. Exactly one method is called per
 * request.
 */
public interface RequestCallback {
    /**
     * The server answered that the resource has not changed since it was last fetched: data is the
     * body fetched then.
     */
    void onCachedResult(String data);

    /**
     * data is the full body of a 2xx answer, decoded as UTF-8.
     */
    void onSuccess(String data);

    /**
     * @param code the HTTP status, or -1 when no answer came
     */
    void onFailure(int code, RequestCallbackError error);
}
