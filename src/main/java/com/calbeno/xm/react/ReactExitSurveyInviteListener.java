/*
 * Lets JS show the exit-survey invite itself. When the SDK decides the invite is due, showInvite
 * passes the measures to the inherited sendEvent. It uses the same event name as the in-session
 * listener, so JS receives one event for both kinds.
 */
package com.calbeno.xm.react;

import com.facebook.react.bridge.ReactContext;
import com.calbeno.xm.sdk.common.configuration.EligibleMeasureConfigurations;
import com.calbeno.xm.sdk.common.storyEngine.listeners.CustomExitSurveyInviteListener;

/**
 * Exit-survey variant: JS shows the exit survey invite itself. It reuses the parent's emitting path.
 */
public class ReactExitSurveyInviteListener extends CustomInviteListener implements CustomExitSurveyInviteListener {
    public ReactExitSurveyInviteListener(ReactContext context) {
        super(context);
    }

    @Override
    public void showInvite(EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        // The event carries the eligible measures, so JS can show the chosen survey.
        sendEvent("shouldShowCustomInvite", eligibleMeasureConfigurations);
    }
}
