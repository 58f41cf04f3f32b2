/*
 * Standard rules engine invite mode whose flags drive UI launches: marking the invitation shown
 * launches the invitation, marking the survey requested launches the survey, and showModalView
 * launches a modal view. Accept, decline and disappear run the base lifecycle, publish an event
 * and call an optional handler, with true for accept and disappear and false for decline. Close,
 * complete and abort keep base behaviour only.
 */
package com.calbeno.xm.sdk.rulesEngine.invite

import com.calbeno.xm.sdk.common.rulesEngine.events.EventPublisher
import com.calbeno.xm.sdk.common.rulesEngine.events.PresentationEvent
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext
import com.calbeno.xm.sdk.predictive.tracker.state.ITrackerStateContext
import com.calbeno.xm.sdk.rulesEngine.survey.StorySurveyConfiguration

internal class RulesEngineInviteMode(
    measureConfigurationInternal: StorySurveyConfiguration
) : BaseInviteMode(measureConfigurationInternal) {

    private var completionHandler: ((Boolean) -> Unit)? = null

    fun setCompletionHandler(completionHandler: ((Boolean) -> Unit)?) {
        this.completionHandler = completionHandler
    }

    override fun markInvitationShown() {
        super.markInvitationShown()
        TrackingContext.getInstance().launchREInvitation(getSurveyConfiguration())
    }

    override fun markSurveyRequested() {
        super.markSurveyRequested()
        TrackingContext.getInstance().launchRESurvey(getSurveyConfiguration())
    }

    fun showModalView() {
        TrackingContext.getInstance().launchREModalView()
        // Sets the flag directly rather than through markInvitationShown, so launchREInvitation is
        // not also triggered.
        setInvitationShown(true)
    }

    override fun onAccept(tracker: ITrackerStateContext) {
        super.onAccept(tracker)
        EventPublisher.shared.publish(PresentationEvent.DidAcceptInvite)
        completionHandler?.invoke(true)
    }

    override fun onDecline(tracker: ITrackerStateContext) {
        super.onDecline(tracker)
        EventPublisher.shared.publish(PresentationEvent.DidDeclineInvite)
        completionHandler?.invoke(false)
    }

    override fun onDisappear(tracker: ITrackerStateContext) {
        super.onDisappear(tracker)
        EventPublisher.shared.publish(PresentationEvent.DidDisappear)
        // Disappearing is reported to the handler as true, the same as acceptance.
        completionHandler?.invoke(true)
    }
}
