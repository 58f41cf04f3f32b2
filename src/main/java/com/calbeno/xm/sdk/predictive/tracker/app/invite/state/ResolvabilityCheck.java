/*
 * Background task started by AbstractContactState.submitContact. It asks the exit survey service
 * client whether the flow's measure configuration is resolvable. It then posts a
 * ResolvabilityResult, carrying this check and the answer, to the activity's UI thread.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;
import com.calbeno.xm.sdk.predictive.tracker.service.ExitSurveyServiceClient;

class ResolvabilityCheck implements Runnable {
    final AbstractContactState contactState;
    final AbstractInviteActivityDelegate delegate;

    ResolvabilityCheck(AbstractContactState contactState, AbstractInviteActivityDelegate delegate) {
        this.contactState = contactState;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        ExitSurveyServiceClient exitSurveyServiceClient = TrackingContext.getInstance().getExitSurveyServiceClient();
        // This runs on the thread started by submitContact, not on the UI thread, so any view work
        // waits for the runOnUiThread post below.
        boolean isResolvable = exitSurveyServiceClient.isResolvable(contactState.inviteFlow.getMeasureConfiguration());
        delegate.runOnUiThread(new ResolvabilityResult(this, isResolvable));
    }
}
