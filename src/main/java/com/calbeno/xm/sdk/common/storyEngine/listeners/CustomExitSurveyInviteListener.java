package com.calbeno.xm.sdk.common.storyEngine.listeners;

import com.calbeno.xm.sdk.common.configuration.EligibleMeasureConfigurations;

/**
 * A listener for an app that shows exit survey invites itself. The SDK calls showInvite instead of
 * opening its own exit survey invite screen; the app answers with customInviteAccepted or
 * customInviteDeclined.
 */
public interface CustomExitSurveyInviteListener extends BaseInviteListener {
    /**
     * The exit survey measure in eligibleMeasureConfigurations is to be invited; show its invite.
     */
    void showInvite(EligibleMeasureConfigurations eligibleMeasureConfigurations);
}
