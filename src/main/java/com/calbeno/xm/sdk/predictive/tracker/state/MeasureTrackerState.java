/*
 * The base class for states that carry a measure. It gives each user action a default handling
 * that calls the context's action for that measure and then moves to the next state. Subclasses
 * override only the transitions that differ.
 */
package com.calbeno.xm.sdk.predictive.tracker.state;

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;

import java.util.Date;

/**
 * A state about one measure's invite or survey. Unless a subclass says otherwise: declining ends in
 * INVITE_DECLINED, closing the invite goes back to tracking, completing the survey ends in
 * SURVEY_COMPLETED and aborting it counts as a decline.
 */
public abstract class MeasureTrackerState extends TrackerState {
    /**
     * Final and set once, so every state built from this one refers to the same measure.
     */
    protected final MeasureConfigurationInternal measureConfiguration;

    protected MeasureTrackerState(MeasureConfigurationInternal measureConfiguration) {
        this.measureConfiguration = measureConfiguration;
    }

    public MeasureConfigurationInternal getMeasureConfiguration() {
        return measureConfiguration;
    }

    @Override
    public void onDecline(ITrackerStateContext context) {
        // The listener is told first, then the decline date is set, then the state changes.
        context.declineInvitation(measureConfiguration);
        context.setDeclineDate(new Date());
        context.setTrackerState(new InviteDeclinedState());
    }

    @Override
    public void onClose(ITrackerStateContext context) {
        context.setTrackerState(new TrackingState());
    }

    @Override
    public void onComplete(ITrackerStateContext context) {
        context.completeSurvey(measureConfiguration);
        // SurveyCompletedState carries no measure, so the measure is dropped once the survey is
        // completed.
        context.setTrackerState(new SurveyCompletedState());
    }

    @Override
    public void onAbort(ITrackerStateContext context) {
        // Here the date is set before abortSurvey, the reverse of onDecline's order. Both end in
        // InviteDeclinedState.
        context.setDeclineDate(new Date());
        context.abortSurvey(measureConfiguration);
        context.setTrackerState(new InviteDeclinedState());
    }
}
