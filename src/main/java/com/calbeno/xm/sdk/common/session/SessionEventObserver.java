/*
 * Declares the two session callbacks, neither taking arguments nor returning a value.
 */
package com.calbeno.xm.sdk.common.session;

/**
 * Told by StateManager when a session starts (the app comes to the front) and ends (it goes to the
 * background).
 */
public interface SessionEventObserver {
    void sessionStarted();

    void sessionEnded();
}
