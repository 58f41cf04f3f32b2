/*
 * A terminal tracker state that carries no measure and ignores every action.
 */
package com.calbeno.xm.sdk.predictive.tracker.state;

import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;

/**
 * The user completed a survey: no further invite is presented until the state is reset.
 */
public class SurveyCompletedState extends TrackerState {
    @Override
    public TrackingStates getType() {
        return TrackingStates.SURVEY_COMPLETED;
    }
}
