/*
 * Its empty setInviteMode keeps the inherited mode null for good, so every event it inherits falls
 * through the parent's null-safe calls and does nothing, and each query returns its empty answer
 * directly.
 */
package com.calbeno.xm.sdk.rulesEngine.tracking

import com.calbeno.xm.sdk.rulesEngine.invite.BaseInviteMode
import com.calbeno.xm.sdk.rulesEngine.invite.InviteMode

/**
 * Stands in when the tracking context holds no rules engine tracker state: it keeps no invite
 * mode, so nothing is ever pending or scheduled.
 */
internal class StubTrackerState : RulesEngineTrackerState() {

    override fun setInviteMode(inviteMode: InviteMode?) {
    }

    override fun getActiveInvite(): BaseInviteMode? = null

    override fun isInvitePending(): Boolean = false

    override fun isNotificationScheduled(): Boolean = false
}
