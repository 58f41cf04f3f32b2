/*
 * Lets JS show the in-session invite itself. When the SDK decides the invite is due, showInvite
 * passes the measures to the inherited sendEvent. It uses the same event name as the exit-survey
 * listener, so JS receives one event for both kinds.
 */
package com.calbeno.xm.react;

import com.facebook.react.bridge.ReactContext;
import com.calbeno.xm.sdk.common.configuration.EligibleMeasureConfigurations;
import com.calbeno.xm.sdk.common.storyEngine.listeners.CustomInSessionInviteListener;

/**
 * In-session variant: JS shows the in-session invite itself. It reuses the parent's emitting path.
 */
public class ReactInSessionInviteListener extends CustomInviteListener implements CustomInSessionInviteListener {
    public ReactInSessionInviteListener(ReactContext context) {
        super(context);
    }

    @Override
    public void showInvite(EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        // The event carries the eligible measures, so JS can show the chosen survey.
        sendEvent("shouldShowCustomInvite", eligibleMeasureConfigurations);
    }
}
