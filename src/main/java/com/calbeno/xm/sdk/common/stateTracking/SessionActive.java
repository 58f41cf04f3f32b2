/*
 * Reports the network on each resume. On backgrounding it reports once more, switches to
 * SessionBackground, then calls sessionEnded, so observers already see the new state.
 */
package com.calbeno.xm.sdk.common.stateTracking;

/**
 * The app is in front. Each resumed activity reports the current network; going to the background
 * ends the session.
 */
public class SessionActive extends TrackingSessionState {

    @Override
    public void onActivityResumed(SessionStateContext context) {
        reportNetworkType(context);
    }

    @Override
    public void onAppBackgrounded(SessionStateContext context) {
        reportNetworkType(context);
        context.setState(new SessionBackground());
        context.sessionEnded();
    }
}
