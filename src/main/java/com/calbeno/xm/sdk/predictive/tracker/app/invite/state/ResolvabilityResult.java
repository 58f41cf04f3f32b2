/*
 * Carries a check's answer back and either continues or unwinds the contact submission. It takes
 * the contact state and delegate from the ResolvabilityCheck, and the measure configuration from
 * that state's inviteFlow.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.AbstractContactDetailsBaseView;

/**
 * Runs on the UI thread with the answer of a ResolvabilityCheck. A resolvable measure goes on to
 * send the contact details; otherwise the submission ends as a network failure and the form is
 * enabled again.
 */
class ResolvabilityResult implements Runnable {
    private final ResolvabilityCheck check;
    private final boolean isResolvable;

    ResolvabilityResult(ResolvabilityCheck check, boolean isResolvable) {
        this.check = check;
        this.isResolvable = isResolvable;
    }

    @Override
    public void run() {
        final AbstractContactState contactState = check.contactState;
        if (isResolvable) {
            // The progress dialog and the disabled form are left untouched on this path.
            contactState.initializeContact(check.delegate);
            return;
        }

        Logging.log(Logging.LogLevel.WARN, LogTags.TRIGGER_CODE, "Contact service not resolvable; cannot submit contact details");
        // The cast requires the contact state's view to be a contact details view.
        final AbstractContactDetailsBaseView view = (AbstractContactDetailsBaseView) contactState.getView(check.delegate);
        view.dismissProgressDialog();
        TrackingContext.getInstance().onNetworkDisconnected(check.delegate, TrackingContext.SubmitFailureKind.SENDING_DETAILS, contactState.inviteFlow.getMeasureConfiguration());
        // Re-enabled only after the failure is reported, so the user can submit again.
        view.setEnabled(true);
    }
}
