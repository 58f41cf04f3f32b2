/*
 * The tracker state after an exit invite was accepted. The notification is sent and its date is
 * recorded. Refresh re-schedules it with this state. Tapping it moves to SurveyDisplayedState,
 * cancelling it returns to TrackingState, and closing the invite screen changes nothing.
 */
package com.calbeno.xm.sdk.predictive.tracker.state;

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;

import java.util.Date;

/**
 * The exit invite was accepted: its notification is sent when the app goes to the background and
 * can be refreshed or cancelled until it is tapped; tapping it shows the survey.
 */
public class ExitInviteAcceptedState extends MeasureTrackerState {

    public ExitInviteAcceptedState(MeasureConfigurationInternal measureConfiguration) {
        super(measureConfiguration);
    }

    @Override
    public TrackingStates getType() {
        return TrackingStates.EXIT_INVITE_ACCEPTED;
    }

    @Override
    public void onPendingNotificationSent(ITrackerStateContext context) {
        // The notification is scheduled first, and then the current time is recorded as the exit
        // notification date.
        context.sendLocalInviteNotification(measureConfiguration);
        context.setExitNotificationDate(new Date());
    }

    @Override
    public void onRefresh(ITrackerStateContext context) {
        // This state is passed on so that the re-scheduled notification belongs to the same
        // measure.
        context.refreshPendingIntents(this);
    }

    @Override
    public void onPendingNotification(ITrackerStateContext context) {
        // Tapping the notification is what moves the tracker to the survey. Completing or aborting
        // is then handled by SurveyDisplayedState.
        context.setTrackerState(new SurveyDisplayedState(measureConfiguration));
    }

    @Override
    public void onPendingCancelled(ITrackerStateContext context) {
        // A cancelled notification returns to plain tracking without a decline date, unlike
        // onDecline and onAbort.
        context.setTrackerState(new TrackingState());
    }

    @Override
    public void onClose(ITrackerStateContext context) {
        // The invite screen closing leaves the notification pending.
    }
}
