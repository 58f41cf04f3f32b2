/*
 * Declares the host that the states call back into; getState and setState hold the current state,
 * which states replace with new instances rather than change.
 */
package com.calbeno.xm.sdk.common.stateTracking;

import com.calbeno.xm.sdk.common.utils.NetworkType;

/**
 * What a session state may do: move to another state, start or end the session, and report the
 * network the device is on.
 */
public interface SessionStateContext {
    TrackingSessionState getState();

    void setState(TrackingSessionState sessionState);

    void sessionStarted();

    void sessionEnded();

    void updateNetworkStatus(NetworkType networkType);
}
