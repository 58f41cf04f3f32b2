/*
 * Reacts only to a started activity, which goes through the shared startSession path to
 * SessionActive.
 */
package com.calbeno.xm.sdk.common.stateTracking;

/**
 * The app went to the background and its session ended. The next started activity starts a new
 * session.
 */
public class SessionBackground extends TrackingSessionState {

    @Override
    public void onActivityStarted(SessionStateContext context) {
        startSession(context);
    }
}
