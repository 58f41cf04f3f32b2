/*
 * Starts the first session through the same startSession path that SessionBackground uses; every
 * other callback keeps the inherited no-op.
 */
package com.calbeno.xm.sdk.common.stateTracking;

/**
 * No activity has started since the SDK was set up. EventLogger stores events but does not
 * publish them in this state. The first started activity starts the session.
 */
public class SessionPending extends TrackingSessionState {

    @Override
    public void onActivityStarted(SessionStateContext context) {
        startSession(context);
    }
}
