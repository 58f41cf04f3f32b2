package com.calbeno.xm.sdk.surveymanagement

import android.app.Application
import com.calbeno.xm.sdk.common.configuration.ContactType
import com.calbeno.xm.sdk.common.configuration.IConfiguration
import com.calbeno.xm.sdk.common.storyEngine.listeners.BaseInviteListener
import com.calbeno.xm.sdk.predictive.tracker.PersistedState
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext
import com.calbeno.xm.sdk.surveymanagement.listener.InviteListenerRegistry
import com.calbeno.xm.sdk.surveymanagement.services.NotificationServiceImpl
import com.calbeno.xm.sdk.surveymanagement.services.SurveyExitServiceClient
import com.calbeno.xm.sdk.surveymanagement.util.UserSamplingSelection

/**
 * Process-wide entry point. Each call goes to the tracking context set through setTrackingContext,
 * or to TrackingContext's singleton if none was set.
 */
object SurveyManagementContext {

    private var trackingContext: TrackingContext? = null
    private var configuration: IConfiguration? = null
    /**
     * Set by prepare. If prepare has not run, setConfiguration passes a null application to the
     * tracking context and to the new services.
     */
    private var application: Application? = null

    fun setTrackingContext(newTrackingContext: TrackingContext) {
        trackingContext = newTrackingContext
    }

    /**
     * Stores the application used by Survey Management
     */
    fun prepare(application: Application): Boolean {
        this.application = application
        // Always returns true; nothing is validated.
        return true
    }

    /**
     * Resolved on every read, so it follows a later setTrackingContext.
     */
    val state: PersistedState
        get() = getTrackingContext().state

    /**
     * Sets the configuration for the Survey Management to establish and update the tracking context
     */
    fun setConfiguration(configuration: IConfiguration?) {
        // A null configuration is ignored and the previous setup is kept. Each non-null call
        // creates a new exit client, sampling selection and notification service, replacing the
        // old ones.
        if (configuration != null) {
            // update the tracking context with the configuration
            val trackingContext = getTrackingContext()
            trackingContext.update(application, configuration)
            // set up the server client
            trackingContext.setExitSurveyServiceClient(SurveyExitServiceClient())
            // set up user sampling selection
            trackingContext.setUserSamplingSelection(UserSamplingSelection(application, configuration))
            // set up notification service
            trackingContext.setNotificationServiceImpl(NotificationServiceImpl(application, trackingContext.stringsProvider))
            // save reference to configuration
            this.configuration = configuration
        }
    }

    /**
     * returns the configuration object
     */
    fun getConfiguration(): IConfiguration? {
        // Null until a non-null configuration has been set.
        return configuration
    }

    /**
     * Sets the customized [BaseInviteListener] for the Survey Management to communicate UI display
     * status to outside world.
     */
    fun setInviteListener(inviteListener: BaseInviteListener?) {
        InviteListenerRegistry.setInviteListener(inviteListener)
    }

    /**
     * Define whether to prompt for a survey during this session
     */
    fun checkIfEligibleForSurvey() {
        val trackingContext = getTrackingContext()
        trackingContext.checkState()
    }

    /**
     * Set contact details by contact type
     */
    fun setContactDetails(contactType: ContactType?, contactDetails: String?) {
        val trackingContext = getTrackingContext()
        // Contact details and preferred type are read and written on the tracking context's
        // configuration, not on the one stored in this object.
        trackingContext.configuration.setContactDetails(contactType, contactDetails)
    }

    /**
     * Returns a map of contact details for each contact type
     */
    fun getAllContactDetails(): Map<ContactType, String> {
        val trackingContext = getTrackingContext()
        return trackingContext.configuration.allContactDetails
    }

    /**
     * Returns the contact details for a given contact type
     */
    fun getContactDetails(contactType: ContactType?): String? {
        val trackingContext = getTrackingContext()
        return trackingContext.configuration.getContactDetails(contactType)
    }

    /**
     * Updates preferred contact type
     */
    fun setPreferredContactType(contactType: ContactType?) {
        val trackingContext = getTrackingContext()
        trackingContext.configuration.preferredContactType = contactType
    }

    /**
     * Returns the preferredContactType
     */
    fun getPreferredContactType(): ContactType {
        val trackingContext = getTrackingContext()
        return trackingContext.configuration.preferredContactType
    }

    /**
     * Sets the significant event count for a given key
     */
    fun setSignificantEventCount(key: String?, value: Int) {
        val trackingContext = getTrackingContext()
        trackingContext.setSignificantEventCount(key, value)
    }

    /**
     * Increments the significant event count for a given key
     */
    fun incrementSignificantEventCountWithKey(key: String?) {
        val trackingContext = getTrackingContext()
        trackingContext.incrementSignificantEventsCountWithKey(key)
    }

    /**
     * Resets the significant event count for a given key
     */
    fun resetSignificantEventCount(key: String?) {
        val trackingContext = getTrackingContext()
        trackingContext.resetSignificantEventCount(key)
    }

    /**
     * Resets all significant events
     */
    fun resetSignificantEvents() {
        val trackingContext = getTrackingContext()
        trackingContext.resetSignificantEvents()
    }

    /**
     * increments the number of pageviews
     */
    fun incrementPageViews() {
        val trackingContext = getTrackingContext()
        trackingContext.incrementPageViews()
    }

    /**
     * Notifies the tracking context that the custom invitation was accepted
     */
    fun customInviteAccepted() {
        val trackingContext = getTrackingContext()
        trackingContext.customInviteAccepted()
    }

    /**
     * Notifies the tracking context that the custom invitation was declined
     */
    fun customInviteDeclined() {
        val trackingContext = getTrackingContext()
        trackingContext.declineInvitation()
    }

    /**
     * Returns the number of pageviews
     */
    fun getPageViews(): Int {
        val trackingContext = getTrackingContext()
        return trackingContext.pageViews
    }

    /**
     * Cancels any pending invitations
     */
    fun cancelPendingInvites() {
        val trackingContext = getTrackingContext()
        trackingContext.cancelPendingInvites()
    }

    /**
     * Refreshes the pending invitations
     */
    fun refreshPendingInvites() {
        val trackingContext = getTrackingContext()
        trackingContext.refreshPendingInvites()
    }

    /**
     * Shows a pending invitation
     */
    fun showInviteForName(name: String) {
        val trackingContext = getTrackingContext()
        trackingContext.triggerInvitation(name)
    }

    /**
     * Shows a survey
     */
    fun showSurveyForName(name: String) {
        val trackingContext = getTrackingContext()
        trackingContext.triggerSurveyForName(name)
    }

    /**
     * Returns the set tracking context, or the singleton instance if none was set
     */
    fun getTrackingContext(): TrackingContext {
        // Copied to a local because a mutable property cannot be smart-cast after the null check.
        val context = trackingContext
        if (context == null) {
            // Throws NullPointerException if no singleton instance is available.
            return TrackingContext.getInstance()!!
        }
        return context
    }
}
