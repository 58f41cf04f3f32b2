/*
 * Adds local-notification handling to the base invite mode. When the user opens a pending
 * notification, onPendingNotification sets notificationAccepted, reports acceptance and logs
 * accept, request and shown events. That flag then blocks later refreshes and turns
 * onPendingCancelled into a no-op. onRefresh re-registers pending intents only while no
 * notification has been accepted or fired. Unlike the base class, onAccept here leaves the tracker
 * state attached.
 */
package com.calbeno.xm.sdk.rulesEngine.invite

import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext
import com.calbeno.xm.sdk.predictive.tracker.network.SurveyEvent
import com.calbeno.xm.sdk.predictive.tracker.state.ITrackerStateContext
import com.calbeno.xm.sdk.rulesEngine.survey.StorySurveyConfiguration

internal abstract class BaseNotificationInviteMode(
    measureConfigurationInternal: StorySurveyConfiguration
) : BaseInviteMode(measureConfigurationInternal) {

    /**
     * Set once and never reset; once true, refresh is refused and a pending cancellation is
     * ignored.
     */
    private var notificationAccepted: Boolean = false

    override fun onRefresh(tracker: ITrackerStateContext) {
        if (!canScheduleLocalNotification("refresh")) {
            return
        }
        // Refreshes intents for whichever tracker state TrackingContext holds at this moment, then
        // marks the invitation shown without running markInvitationShown hooks.
        tracker.refreshPendingIntents(TrackingContext.getInstance().getTrackerState())
        this.setInvitationShown(true)
    }

    /**
     * Does not call super, so clearTrackerState is not run and acceptance leaves this mode
     * attached to the tracker state.
     */
    override fun onAccept(tracker: ITrackerStateContext) {
        if (!this.isAccepted()) {
            this.setAccepted(true)
            tracker.acceptInvitation(getSurveyConfiguration())
        }
    }

    override fun onPendingNotification(tracker: ITrackerStateContext) {
        notificationAccepted = true
        // Unlike onAccept, this neither checks nor sets the accepted flag.
        tracker.acceptInvitation(getSurveyConfiguration())
        // The notification type of the current configuration is sent as text in the
        // fs_notificationType property of the accept event.
        val value = TrackingContext.getInstance().getCurrentConfiguration().getNotificationType().toString()
        EventLogger.logEvent(SurveyEvent(Event.EventType.INVITE_ACCEPTED, this.getSurveyConfiguration()).addProperty("fs_notificationType", value))
        EventLogger.logEvent(SurveyEvent(Event.EventType.SURVEY_REQUESTED, this.getSurveyConfiguration()))
        EventLogger.logEvent(SurveyEvent(Event.EventType.NOTIFICATION_SURVEY_SHOWN, this.getSurveyConfiguration()))
    }

    override fun onPendingCancelled(tracker: ITrackerStateContext) {
        // Only a cancellation before any notification acceptance logs the event and detaches the
        // mode.
        if (!notificationAccepted) {
            EventLogger.logEvent(Event(Event.EventType.PENDING_INVITE_CANCELLED))
            this.clearTrackerState()
        }
    }

    /**
     * The action text only fills the log message; checks run in order, accepted notification
     * first, then whether the notification service reports it has fired.
     */
    private fun canScheduleLocalNotification(action: String): Boolean {
        if (this.notificationAccepted) {
            val message = "[BaseNotificationInviteMode] Could not $action local notification. Reason: local notification accepted"
            Logging.log(Logging.LogLevel.INFO, LogTags.LOCAL_NOTIFICATION, message)
            return false
        }
        if (TrackingContext.getInstance().getNotificationService().hasNotificationFired()) {
            val message = "[BaseNotificationInviteMode] Could not $action local notification. Reason: notification has fired already"
            Logging.log(Logging.LogLevel.INFO, LogTags.LOCAL_NOTIFICATION, message)
            return false
        }
        return true
    }

    protected fun isNotificationAccepted(): Boolean {
        return notificationAccepted
    }
}
