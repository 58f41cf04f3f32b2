/*
 * Keeps at most one invite mode and forwards each tracker event to it, doing nothing while none is
 * set. The mode's kind also answers the queries. A notification mode counts only as a scheduled
 * notification. Any other mode counts as a pending invite while it is shown or while its survey is
 * requested. Close is the one event that is rerouted rather than passed on as it came.
 */
package com.calbeno.xm.sdk.rulesEngine.tracking

import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates
import com.calbeno.xm.sdk.predictive.tracker.state.ITrackerStateContext
import com.calbeno.xm.sdk.predictive.tracker.state.TrackerState
import com.calbeno.xm.sdk.rulesEngine.invite.BaseInviteMode
import com.calbeno.xm.sdk.rulesEngine.invite.BaseNotificationInviteMode
import com.calbeno.xm.sdk.rulesEngine.invite.InviteMode
import com.calbeno.xm.sdk.rulesEngine.invite.RulesEngineInviteMode

/**
 * The tracker state while the Story Engine drives invites. It holds the invite mode of the story
 * step being presented and passes the tracker's events on to it; an invite mode clears itself
 * from here once it is finished.
 */
internal open class RulesEngineTrackerState : TrackerState() {

    /**
     * Null between invites; every event handler uses a null-safe call, so events that arrive then
     * are dropped.
     */
    private var inviteMode: InviteMode? = null

    override fun getType(): TrackingStates = TrackingStates.RULES_ENGINE_TRACKING

    open fun setInviteMode(inviteMode: InviteMode?) {
        this.inviteMode = inviteMode
    }

    /**
     * Null both when no mode is set and when the set mode is not a BaseInviteMode.
     */
    open fun getActiveInvite(): BaseInviteMode? = inviteMode as? BaseInviteMode

    /**
     * True while an invite or modal view is on screen or its survey has been requested and not yet
     * finished. A scheduled notification is not a pending invite: see isNotificationScheduled.
     */
    open fun isInvitePending(): Boolean {
        val mode = inviteMode ?: return false
        // Checked first, so a notification mode never reports pending even if its own queries
        // would return true.
        if (mode is BaseNotificationInviteMode) {
            return false
        }
        return mode.isInvitationShown() || mode.isSurveyRequested()
    }

    /**
     * True from the sendSurveyNotification step until its notification is finished or cancelled.
     */
    open fun isNotificationScheduled(): Boolean = inviteMode is BaseNotificationInviteMode

    override fun onAccept(context: ITrackerStateContext) {
        inviteMode?.onAccept(context)
    }

    override fun onDecline(context: ITrackerStateContext) {
        inviteMode?.onDecline(context)
    }

    /**
     * Closing a story's invite or modal view is its disappearance, which lets the story go on.
     */
    override fun onClose(context: ITrackerStateContext) {
        val mode = inviteMode
        // A RulesEngineInviteMode gets onDisappear instead of onClose, other modes get onClose,
        // and with no mode nothing happens.
        if (mode is RulesEngineInviteMode) {
            mode.onDisappear(context)
        } else {
            mode?.onClose(context)
        }
    }

    override fun onComplete(context: ITrackerStateContext) {
        inviteMode?.onComplete(context)
    }

    override fun onAbort(context: ITrackerStateContext) {
        inviteMode?.onAbort(context)
    }

    override fun onRefresh(context: ITrackerStateContext) {
        inviteMode?.onRefresh(context)
    }

    override fun onPendingNotificationSent(context: ITrackerStateContext) {
        inviteMode?.onPendingNotificationSent(context)
    }

    override fun onPendingNotification(context: ITrackerStateContext) {
        inviteMode?.onPendingNotification(context)
    }

    override fun onPendingCancelled(context: ITrackerStateContext) {
        inviteMode?.onPendingCancelled(context)
    }
}
