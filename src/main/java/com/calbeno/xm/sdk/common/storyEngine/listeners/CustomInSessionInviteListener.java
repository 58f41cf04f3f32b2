package com.calbeno.xm.sdk.common.storyEngine.listeners;

import com.calbeno.xm.sdk.common.configuration.EligibleMeasureConfigurations;

/**
 * A listener for an app that shows in-session invites itself. The SDK calls showInvite instead of
 * opening its own in-session invite screen; the app answers with customInviteAccepted or
 * customInviteDeclined.
 */
public interface CustomInSessionInviteListener extends BaseInviteListener {
    /**
     * The in-session measure in eligibleMeasureConfigurations is to be invited; show its invite.
     */
    void showInvite(EligibleMeasureConfigurations eligibleMeasureConfigurations);
}
