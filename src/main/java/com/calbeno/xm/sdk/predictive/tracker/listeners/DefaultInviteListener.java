/*
 * Callbacks for how one invite attempt ended. The invite may not be shown because eligibility,
 * sampling or the network failed. If it is shown, it is then accepted or declined. A survey that
 * is presented then ends completed, cancelled by the user, or cancelled by a network error. Each
 * callback gets the EligibleMeasureConfigurations behind that outcome. The interface adds these
 * methods to those of BaseInviteListener.
 */
package com.calbeno.xm.sdk.predictive.tracker.listeners;

import com.calbeno.xm.sdk.common.configuration.EligibleMeasureConfigurations;
import com.calbeno.xm.sdk.common.storyEngine.listeners.BaseInviteListener;

/**
 * Told the outcome of each eligibility check, invite and survey. Every callback gets the measures
 * that were checked, with the chosen one when there is one.
 */
public interface DefaultInviteListener extends BaseInviteListener {
    void onInviteNotShownWithEligibilityFailed(EligibleMeasureConfigurations eligibleMeasureConfigurations);

    void onInviteNotShownWithSamplingFailed(EligibleMeasureConfigurations eligibleMeasureConfigurations);

    void onInvitePresented(EligibleMeasureConfigurations eligibleMeasureConfigurations);

    void onInviteCompleteWithAccept(EligibleMeasureConfigurations eligibleMeasureConfigurations);

    void onInviteCompleteWithDecline(EligibleMeasureConfigurations eligibleMeasureConfigurations);

    void onSurveyPresented(EligibleMeasureConfigurations eligibleMeasureConfigurations);

    void onSurveyCancelledByUser(EligibleMeasureConfigurations eligibleMeasureConfigurations);

    void onSurveyCompleted(EligibleMeasureConfigurations eligibleMeasureConfigurations);

    /**
     * A survey that was already presented and then cancelled because of a network error.
     */
    void onSurveyCancelledWithNetworkError(EligibleMeasureConfigurations eligibleMeasureConfigurations);

    void onInviteCancelledWithNetworkError(EligibleMeasureConfigurations eligibleMeasureConfigurations);

    /**
     * A network error that stopped the invite from being shown at all, unlike
     * onInviteCancelledWithNetworkError.
     */
    void onInviteNotShownWithNetworkError(EligibleMeasureConfigurations eligibleMeasureConfigurations);
}
