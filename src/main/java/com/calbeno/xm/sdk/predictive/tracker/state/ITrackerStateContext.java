/*
 * The actions a TrackerState may call on the tracking context. The states decide when and in which
 * order to call them. For example, a decline calls declineInvitation, then setDeclineDate, then
 * setTrackerState.
 */
package com.calbeno.xm.sdk.predictive.tracker.state;

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;

import java.util.Date;

/**
 * What a tracker state (and a story's invite mode) may do to the tracking context when the user
 * acts on an invite, a survey or a pending notification. TrackingContext implements it.
 */
public interface ITrackerStateContext {
    /**
     * Records the acceptance and tells the listener; an in-session measure's survey is opened.
     */
    void acceptInvitation(MeasureConfigurationInternal measureConfiguration);

    /**
     * Called by MeasureTrackerState.onDecline before the decline date and the declined state are
     * set.
     */
    void declineInvitation(MeasureConfigurationInternal measureConfiguration);

    /**
     * Called by MeasureTrackerState.onComplete just before the move to SurveyCompletedState.
     */
    void completeSurvey(MeasureConfigurationInternal measureConfiguration);

    /**
     * Called by MeasureTrackerState.onAbort after the decline date is set.
     */
    void abortSurvey(MeasureConfigurationInternal measureConfiguration);

    /**
     * The states always pass the current time, on a decline or an abort.
     */
    void setDeclineDate(Date date);

    /**
     * Set by ExitInviteAcceptedState right after the invite notification is scheduled.
     */
    void setExitNotificationDate(Date date);

    /**
     * Schedules the local notification that invites the user to the measure's survey.
     */
    void sendLocalInviteNotification(MeasureConfigurationInternal measureConfiguration);

    /**
     * Re-schedules the pending notification of the given state.
     */
    void refreshPendingIntents(TrackerState trackerState);

    /**
     * Moves to another tracker state; the state's type is persisted.
     */
    void setTrackerState(TrackerState trackerState);
}
