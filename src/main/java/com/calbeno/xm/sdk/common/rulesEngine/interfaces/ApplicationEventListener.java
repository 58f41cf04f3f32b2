/*
 * Declares a pair of argument-less callbacks for foreground and background changes.
 */
package com.calbeno.xm.sdk.common.rulesEngine.interfaces;

/**
 * Told by StateManager when the app comes to the front (its first activity starts) and when it
 * goes to the background.
 */
public interface ApplicationEventListener {
    void onApplicationStarted();

    void onApplicationStopped();
}
