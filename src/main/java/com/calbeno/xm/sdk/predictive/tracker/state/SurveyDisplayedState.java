/*
 * The tracker state while a survey is shown, whether from an in-session invite or a tapped exit
 * notification. Completing or aborting uses MeasureTrackerState's defaults.
 */
package com.calbeno.xm.sdk.predictive.tracker.state;

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;

/**
 * The measure's survey is on screen; it ends completed or aborted.
 */
public class SurveyDisplayedState extends MeasureTrackerState {

    /**
     * The measure is the same one that the invite or notification state carried.
     */
    public SurveyDisplayedState(MeasureConfigurationInternal measureConfiguration) {
        super(measureConfiguration);
    }

    @Override
    public TrackingStates getType() {
        return TrackingStates.SURVEY_DISPLAYED;
    }

    @Override
    public void onClose(ITrackerStateContext context) {
        // The invite screen closing behind the survey changes nothing.
    }
}
