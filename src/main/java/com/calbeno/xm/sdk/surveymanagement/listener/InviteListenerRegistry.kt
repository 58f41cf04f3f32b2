/*
 * A process-wide holder with one slot: each set replaces the previous listener, and setting null
 * clears it.
 */
package com.calbeno.xm.sdk.surveymanagement.listener

import com.calbeno.xm.sdk.common.storyEngine.listeners.BaseInviteListener

/**
 * Holds the invite listener that the app set (through Predictive or Survey Management), for the
 * tracking context to tell about invites and surveys. Null until one is set.
 */
object InviteListenerRegistry {

    /**
     * Volatile, so a listener set on one thread is seen by the next read on another.
     */
    @Volatile
    private var inviteListener: BaseInviteListener? = null

    @JvmStatic
    fun setInviteListener(listener: BaseInviteListener?) {
        inviteListener = listener
    }

    @JvmStatic
    fun getInviteListener(): BaseInviteListener? {
        return inviteListener
    }
}
