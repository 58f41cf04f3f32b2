/*
 * A generic result channel: onComplete gets the result of a request that got an answer, and
 * onFailure gets the error of one that got none.
 */
package com.calbeno.xm.sdk.predictive.tracker.service;

/**
 * The outcome of a request to one of the SDK's services.
 */
public interface Callback<T> {

    /**
     * Why a transmission failed: the service refused the request (4xx), the service failed (5xx),
     * or no answer came back.
     */
    enum TransmitError {
        CLIENT_ERROR,
        SERVER_ERROR,
        NETWORK_ERROR
    }

    void onComplete(T result);

    void onFailure(Throwable t);
}
