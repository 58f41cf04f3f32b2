/*
 * Notification invite mode that sends the local invite notification when the pending notification
 * is due, unless a notification was already accepted. After sending it records the exit
 * notification date and clears the shown flag, so the invitation counts as not shown until a
 * refresh marks it again.
 */
package com.calbeno.xm.sdk.rulesEngine.invite

import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.predictive.tracker.state.ITrackerStateContext
import com.calbeno.xm.sdk.rulesEngine.survey.StorySurveyConfiguration
import java.util.Date

internal class RulesEngineNotificationInvitationMode(
    measureConfigurationInternal: StorySurveyConfiguration
) : BaseNotificationInviteMode(measureConfigurationInternal) {

    override fun onPendingNotificationSent(tracker: ITrackerStateContext) {
        if (!this.canSendLocalNotification()) {
            return
        }
        tracker.sendLocalInviteNotification(getSurveyConfiguration())
        tracker.setExitNotificationDate(Date())
        this.setInvitationShown(false)
    }

    /**
     * Checks only acceptance; unlike the base class's canScheduleLocalNotification, it does not
     * ask whether a notification already fired.
     */
    private fun canSendLocalNotification(): Boolean {
        if (isNotificationAccepted()) {
            val message = "[RulesEngineNotificationInvitationMode] Could not send local notification. Reason: local notification accepted"
            Logging.log(Logging.LogLevel.INFO, LogTags.LOCAL_NOTIFICATION, message)
            return false
        }
        return true
    }
}
