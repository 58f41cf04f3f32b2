/*
 * The tracker state while an in-session invite is on screen. Other actions use
 * MeasureTrackerState's defaults.
 */
package com.calbeno.xm.sdk.predictive.tracker.state;

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;

/**
 * An in-session invite is shown. Accepting opens the survey.
 */
public class InvitedState extends MeasureTrackerState {

    public InvitedState(MeasureConfigurationInternal measureConfiguration) {
        super(measureConfiguration);
    }

    @Override
    public TrackingStates getType() {
        return TrackingStates.INVITED;
    }

    @Override
    public void onAccept(ITrackerStateContext context) {
        // The state changes first, so a survey screen that reports itself at once finds it.
        context.setTrackerState(new SurveyDisplayedState(measureConfiguration));
        // The acceptance is recorded only after the move to SurveyDisplayedState.
        context.acceptInvitation(measureConfiguration);
    }
}
