/*
 * Holds no state: the application and the JSON string pass unchanged to PersistedState.override,
 * where the JSON is read.
 */
package com.calbeno.xm.sdk.internal;

import android.app.Application;

import com.calbeno.xm.sdk.predictive.tracker.PersistedState;

/**
 * Internal entry points of the Predictive module for the SDK's tools (launch arguments).
 */
public class PredictiveProxy {

    /**
     * Writes the fields of the JSON object over the persisted tracking state, e.g.
     * {"state":"INVITED"}. TrackingContext.initializeState then puts it in use.
     */
    public static void overridePersistedState(Application application, String json) {
        PersistedState.override(application, json);
    }
}
