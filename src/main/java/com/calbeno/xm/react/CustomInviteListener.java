/*
 * Default invite listener that turns each SDK invite and survey callback into a JavaScript device
 * event named after the callback. Each callback passes the SDK's eligible measure configurations
 * to the protected sendEvent, which narrows them to the chosen measure. The private overload then
 * builds the payload with the event name and, when a measure is known, its survey id. Subclasses
 * reuse the protected sendEvent with their own event names.
 */
package com.calbeno.xm.react;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.calbeno.xm.sdk.common.configuration.EligibleMeasureConfigurations;
import com.calbeno.xm.sdk.common.configuration.MeasureConfiguration;
import com.calbeno.xm.sdk.predictive.tracker.listeners.DefaultInviteListener;

public class CustomInviteListener implements DefaultInviteListener {
    private static final String logTag = "ReactNativeCalbenoSDK";

    /**
     * Null only if a null context is passed in; events are then logged as undeliverable instead of
     * emitted.
     */
    private final ReactContext reactContext;

    public CustomInviteListener(ReactContext context) {
        this.reactContext = context;
    }

    @Override
    public void onInviteNotShownWithEligibilityFailed(EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        sendEvent("onInviteNotShownWithEligibilityFailed", eligibleMeasureConfigurations);
    }

    @Override
    public void onInviteNotShownWithSamplingFailed(EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        sendEvent("onInviteNotShownWithSamplingFailed", eligibleMeasureConfigurations);
    }

    @Override
    public void onInvitePresented(EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        sendEvent("onInvitePresented", eligibleMeasureConfigurations);
    }

    @Override
    public void onInviteCompleteWithAccept(EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        sendEvent("onInviteCompleteWithAccept", eligibleMeasureConfigurations);
    }

    @Override
    public void onInviteCompleteWithDecline(EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        sendEvent("onInviteCompleteWithDecline", eligibleMeasureConfigurations);
    }

    @Override
    public void onSurveyPresented(EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        sendEvent("onSurveyPresented", eligibleMeasureConfigurations);
    }

    @Override
    public void onSurveyCancelledByUser(EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        sendEvent("onSurveyCancelledByUser", eligibleMeasureConfigurations);
    }

    @Override
    public void onSurveyCompleted(EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        sendEvent("onSurveyCompleted", eligibleMeasureConfigurations);
    }

    @Override
    public void onSurveyCancelledWithNetworkError(EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        sendEvent("onSurveyCancelledWithNetworkError", eligibleMeasureConfigurations);
    }

    @Override
    public void onInviteCancelledWithNetworkError(EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        sendEvent("onInviteCancelledWithNetworkError", eligibleMeasureConfigurations);
    }

    @Override
    public void onInviteNotShownWithNetworkError(EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        sendEvent("onInviteNotShownWithNetworkError", eligibleMeasureConfigurations);
    }

    /**
     * Protected so subclasses can emit their own event names; a null argument is allowed and gives
     * a payload without surveyId.
     */
    protected void sendEvent(String event, EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        MeasureConfiguration  measureConfiguration = eligibleMeasureConfigurations != null ?
            eligibleMeasureConfigurations.getChosenEligibleMeasureConfiguration() : null;

        sendEvent(event, measureConfiguration);
    }

    /**
     * Private, so subclasses cannot reach it, and their calls with a literal null resolve to the
     * protected overload without ambiguity.
     */
    private void sendEvent(String event, MeasureConfiguration measureConfiguration) {
        Log.d(logTag, "InviteListener::" + event);

        if (reactContext != null) {
            WritableMap params = Arguments.createMap();

            // For example, an accepted invite whose chosen measure has survey id S1 emits
            // onInviteCompleteWithAccept with {event: "onInviteCompleteWithAccept", surveyId:
            // "S1"}.
            params.putString("event", event);
            if (measureConfiguration != null) {
                params.putString("surveyId", measureConfiguration.getSurveyId());
            }

            // The emitted event name and the payload's event field are the same string, so one
            // handler can serve several events.
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(event, params);
        } else {
            Log.e(logTag, "No listeners to send" + event + " event");
        }

    }
}
