/*
 * Declares what the tracker state hands to a story step's invite mode: each user or notification
 * event, passed with the tracker state context so the mode can act on it, and two queries.
 * RulesEngineTrackerState reads isInvitationShown and isSurveyRequested together to decide whether
 * an invite is pending.
 */
package com.calbeno.xm.sdk.rulesEngine.invite

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal
import com.calbeno.xm.sdk.predictive.tracker.state.ITrackerStateContext

/**
 * How a story's invite, survey or notification reacts to what the user does with it. The rules
 * engine tracker state passes each event to its current invite mode.
 */
internal interface InviteMode {

    fun getMeasureConfiguration(): MeasureConfigurationInternal

    fun onClose(tracker: ITrackerStateContext)

    fun onAccept(tracker: ITrackerStateContext)

    fun onDecline(tracker: ITrackerStateContext)

    fun onRefresh(tracker: ITrackerStateContext)

    fun onComplete(tracker: ITrackerStateContext)

    fun onAbort(tracker: ITrackerStateContext)

    fun onDisappear(tracker: ITrackerStateContext)

    fun onPendingNotificationSent(tracker: ITrackerStateContext)

    fun onPendingNotification(tracker: ITrackerStateContext)

    fun onPendingCancelled(tracker: ITrackerStateContext)

    fun isSurveyRequested(): Boolean

    fun isInvitationShown(): Boolean
}
