/*
 * Contact invite mode: marking the invitation shown also launches the contact invitation through
 * TrackingContext. Each user outcome runs the base lifecycle, publishes a presentation event
 * carrying the survey configuration and calls an optional completion handler. Accept passes true;
 * decline and close both publish DidDeclineContactInvite and pass false.
 */
package com.calbeno.xm.sdk.rulesEngine.invite

import com.calbeno.xm.sdk.common.rulesEngine.events.EventPublisher
import com.calbeno.xm.sdk.common.rulesEngine.events.PresentationEvent
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext
import com.calbeno.xm.sdk.predictive.tracker.state.ITrackerStateContext
import com.calbeno.xm.sdk.rulesEngine.survey.StorySurveyConfiguration

internal class ContactInviteMode(
    measureConfigurationInternal: StorySurveyConfiguration
) : BaseInviteMode(measureConfigurationInternal) {

    /**
     * Null skips the callback; it must be set before an outcome to receive it.
     */
    private var completionHandler: ((Boolean) -> Unit)? = null

    fun setCompletionHandler(completionHandler: ((Boolean) -> Unit)?) {
        this.completionHandler = completionHandler
    }

    override fun markInvitationShown() {
        super.markInvitationShown()
        TrackingContext.getInstance().launchREContactInvitation(getSurveyConfiguration())
    }

    override fun onAccept(tracker: ITrackerStateContext) {
        // super runs first, so the tracker is updated and the mode detached before listeners and
        // the handler are told.
        super.onAccept(tracker)
        EventPublisher.shared.publish(PresentationEvent.DidAcceptContactInvite(getSurveyConfiguration()))
        completionHandler?.invoke(true)
    }

    override fun onDecline(tracker: ITrackerStateContext) {
        super.onDecline(tracker)
        EventPublisher.shared.publish(PresentationEvent.DidDeclineContactInvite(getSurveyConfiguration()))
        completionHandler?.invoke(false)
    }

    override fun onClose(tracker: ITrackerStateContext) {
        super.onClose(tracker)
        EventPublisher.shared.publish(PresentationEvent.DidDeclineContactInvite(getSurveyConfiguration()))
        completionHandler?.invoke(false)
    }
}
