/*
 * The tracker state while an exit invite is on screen. Accepting moves to ExitInviteAcceptedState.
 * Other actions use MeasureTrackerState's defaults.
 */
package com.calbeno.xm.sdk.predictive.tracker.state;

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;

/**
 * An exit invite is shown. Accepting it leaves a notification pending for when the app goes to the
 * background.
 */
public class ExitSurveyInvitedState extends MeasureTrackerState {

    public ExitSurveyInvitedState(MeasureConfigurationInternal measureConfiguration) {
        super(measureConfiguration);
    }

    @Override
    public TrackingStates getType() {
        return TrackingStates.EXIT_SURVEY_INVITED;
    }

    @Override
    public void onAccept(ITrackerStateContext context) {
        // The state moves to accepted before the acceptance is recorded, as InvitedState does. The
        // new state's onClose then leaves the notification pending instead of returning to
        // tracking.
        context.setTrackerState(new ExitInviteAcceptedState(measureConfiguration));
        context.acceptInvitation(measureConfiguration);
    }
}
