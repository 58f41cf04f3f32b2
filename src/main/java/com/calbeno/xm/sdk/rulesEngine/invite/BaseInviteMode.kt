/*
 * Holds the lifecycle shared by rules engine invite modes built around one
 * StorySurveyConfiguration. Close, accept, decline, complete, abort and disappear report to the
 * tracker where needed, then call clearTrackerState so the current RulesEngineTrackerState no
 * longer holds an invite mode. Three flags record whether the invitation was shown, the invite
 * accepted and the survey requested; subclasses change them through the mark methods and protected
 * setters, and hook the mark methods to launch UI. Refresh and pending-notification callbacks do
 * nothing here.
 */
package com.calbeno.xm.sdk.rulesEngine.invite

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext
import com.calbeno.xm.sdk.predictive.tracker.state.ITrackerStateContext
import com.calbeno.xm.sdk.rulesEngine.survey.StorySurveyConfiguration
import com.calbeno.xm.sdk.rulesEngine.tracking.RulesEngineTrackerState
import java.util.Date

internal abstract class BaseInviteMode(
    measureConfigurationInternal: StorySurveyConfiguration
) : InviteMode {

    /**
     * Handed out both as MeasureConfigurationInternal by getMeasureConfiguration and as its own
     * type by getSurveyConfiguration.
     */
    private val measureConfiguration: StorySurveyConfiguration = measureConfigurationInternal
    private var invitationShown: Boolean = false
    private var accepted: Boolean = false
    private var surveyRequested: Boolean = false

    override fun getMeasureConfiguration(): MeasureConfigurationInternal {
        return measureConfiguration
    }

    override fun onClose(tracker: ITrackerStateContext) {
        this.clearTrackerState()
    }

    override fun onAccept(tracker: ITrackerStateContext) {
        // The accepted flag keeps a repeated onAccept from reporting acceptance to the tracker
        // twice, while the state is still cleared every time.
        if (!this.accepted) {
            this.accepted = true
            tracker.acceptInvitation(measureConfiguration)
        }
        this.clearTrackerState()
    }

    override fun onDecline(tracker: ITrackerStateContext) {
        tracker.declineInvitation(measureConfiguration)
        tracker.setDeclineDate(Date())
        this.clearTrackerState()
    }

    override fun onRefresh(tracker: ITrackerStateContext) {}

    override fun onComplete(tracker: ITrackerStateContext) {
        tracker.completeSurvey(measureConfiguration)
        this.clearTrackerState()
    }

    override fun onAbort(tracker: ITrackerStateContext) {
        // Abort stamps a decline date just as decline does, but reports abortSurvey instead of
        // declineInvitation.
        tracker.setDeclineDate(Date())
        tracker.abortSurvey(measureConfiguration)
        this.clearTrackerState()
    }

    override fun onDisappear(tracker: ITrackerStateContext) {
        this.clearTrackerState()
    }

    override fun onPendingNotificationSent(tracker: ITrackerStateContext) {}

    override fun onPendingNotification(tracker: ITrackerStateContext) {}

    override fun onPendingCancelled(tracker: ITrackerStateContext) {}

    protected fun isAccepted(): Boolean {
        return accepted
    }

    override fun isSurveyRequested(): Boolean {
        return surveyRequested
    }

    override fun isInvitationShown(): Boolean {
        return invitationShown
    }

    /**
     * Open so subclasses can launch UI after the flag is set; the flag is never reset here.
     */
    open fun markSurveyRequested() {
        surveyRequested = true
    }

    open fun markInvitationShown() {
        invitationShown = true
    }

    // Detaches this invite mode from the current rules engine tracker state, if any.
    fun clearTrackerState() {
        val context = TrackingContext.getInstance()
        val state = context.getTrackerState()
        // A null state or any other tracker state type is left as it is.
        if (state != null && state is RulesEngineTrackerState) {
            state.setInviteMode(null)
        }
    }

    fun getSurveyConfiguration(): StorySurveyConfiguration {
        return measureConfiguration
    }

    protected fun setAccepted(accepted: Boolean) {
        this.accepted = accepted
    }

    /**
     * Unlike markInvitationShown, this can reset the flag to false and does not run subclass
     * launch hooks.
     */
    protected fun setInvitationShown(showing: Boolean) {
        invitationShown = showing
    }
}
