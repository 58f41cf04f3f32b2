/*
 * Sorts failures into the three causes that AsyncHttpRequest passes to onFailure.
 */
package com.calbeno.xm.sdk.common.network;

/**
 * Why a request failed: the request itself was wrong (a 4xx answer or a malformed URL), the server
 * failed (any other answer that is not a success), or no answer came (no connection, time-out).
 */
public enum RequestCallbackError {
    CLIENT_ERROR,
    SERVER_ERROR,
    NETWORK_ERROR
}
