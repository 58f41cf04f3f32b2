/*
 * Gives every session state empty callbacks and two shared helpers. The states create a fresh
 * instance on each transition and keep no fields, so the context's current state alone decides
 * what happens.
 */
package com.calbeno.xm.sdk.common.stateTracking;

import android.app.Application;

import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.utils.NetworkType;

/**
 * A state of the app's session. Each callback does nothing unless the state overrides it.
 */
public abstract class TrackingSessionState {

    public void onActivityStarted(SessionStateContext context) {
    }

    public void onActivityResumed(SessionStateContext context) {
    }

    public void onActivityPaused(SessionStateContext context) {
    }

    public void onAppBackgrounded(SessionStateContext context) {
    }

    /**
     * Moves to SessionActive before announcing the start, so events logged by session observers
     * already find the session active.
     */
    protected void startSession(SessionStateContext context) {
        context.setState(new SessionActive());
        context.sessionStarted();
        // Reported last, after the observers have heard of the start.
        reportNetworkType(context);
    }

    protected void reportNetworkType(SessionStateContext context) {
        Application application = CoreContext.getInstance().getApplication();
        // Without an Application no network is reported, but any state change made before this
        // call has already happened.
        if (application != null) {
            context.updateNetworkStatus(NetworkType.of(application));
        }
    }
}
