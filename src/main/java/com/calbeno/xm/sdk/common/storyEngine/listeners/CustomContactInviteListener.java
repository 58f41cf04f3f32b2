/*
 * Declares the showInvite hook and four error callbacks, whose names give the cause.
 */
package com.calbeno.xm.sdk.common.storyEngine.listeners;

import com.calbeno.xm.sdk.common.configuration.EligibleMeasureConfigurations;

/**
 * A listener for an app that shows the invite itself. The SDK calls showInvite instead of opening
 * its own invite screen; the app answers with customInviteAccepted or customInviteDeclined.
 */
public interface CustomContactInviteListener extends BaseInviteListener {
    /**
     * The measure in eligibleMeasureConfigurations passed eligibility and sampling; show its invite.
     */
    void showInvite(EligibleMeasureConfigurations eligibleMeasureConfigurations);

    /**
     * The error callbacks take no arguments, so the listener learns only which of the four
     * occurred.
     */
    void onContactFormatError();

    void onContactMissing();

    void onInviteCancelledWithNetworkError();

    void onContactClientError();
}
