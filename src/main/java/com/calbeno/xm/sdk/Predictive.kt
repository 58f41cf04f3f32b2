/*
 * Exposes the Predictive module to the app as static calls and hooks it into the product lifecycle
 * that BaseProduct drives. Nearly every public call is wrapped in
 * submitRunnableOrAddToQueueIfSdkNotStarted and forwarded to the process-wide TrackingContext. The
 * shared started flag is set by prepareProduct, cleared by initStubInstance and stopProduct, and
 * read by checkIfEligibleForSurvey inside its block. Contact details and the preferred type go to
 * both the tracker's configuration and its state, but the getters read only the configuration.
 */
package com.calbeno.xm.sdk

import android.app.Application

import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.configuration.ContactType
import com.calbeno.xm.sdk.common.configuration.IConfiguration
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.FeatureEvent
import com.calbeno.xm.sdk.common.product.Product
import com.calbeno.xm.sdk.common.storyEngine.listeners.BaseInviteListener
import com.calbeno.xm.sdk.internal.BaseProduct
import com.calbeno.xm.sdk.predictive.PredictiveFeatureLoggingHelper
import com.calbeno.xm.sdk.predictive.configuration.PredictiveConfigurationValidator
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext
import com.calbeno.xm.sdk.surveymanagement.SurveyManagementContext

/**
 * The Predictive module: criteria (page views, significant events, launches), the eligibility
 * check over the configuration's measures, and the invites, surveys and contact details that
 * follow. Calls made before Core has started run once it has.
 */
open class Predictive : BaseProduct(), Product {
    /**
     * The tracking context is shared with Survey Management: preparing it sets the configuration
     * and its services there.
     */
    override fun prepareProduct(application: Application,
                                configuration: IConfiguration): Boolean {
        Logging.log(Logging.LogLevel.INFO, LogTags.SDK_LIB, "Initializing Predictive")
        // The context is prepared before it gets the configuration. Unlike
        // SurveyManagement.prepareProduct, this method does not pass on what prepare returns: it
        // always answers true.
        SurveyManagementContext.prepare(application)
        SurveyManagementContext.setConfiguration(configuration)
        // The flag is raised only after both context calls have returned, so an exception from
        // either leaves the module unstarted.
        started = true
        return true
    }

    override fun getIsStarted(): Boolean {
        return started
    }

    override fun resetProductState() {
        // SurveyManagement's resetProductState does nothing and relies on this reset of the shared
        // tracking context.
        TrackingContext.getInstance().reset()
    }

    override fun initStubInstance() {
        started = false
    }

    override fun stopProduct() {
        super.stopProduct()
        // Once this is cleared, any eligibility check that runs afterwards only logs a warning.
        started = false
    }

    override fun validateConfig(json: String): Boolean {
        // A new validator is built for every call, so no validation state carries over between
        // configurations.
        return PredictiveConfigurationValidator().validate(json)
    }

    override fun completeProductInitialization(
            application: Application,
            oldConfig: IConfiguration,
            newConfig: IConfiguration
    ) {
        // Only the Survey Management context takes the new configuration; the application and
        // oldConfig are not used here.
        SurveyManagementContext.setConfiguration(newConfig)
    }

    override fun logFeatures(application: Application, configuration: IConfiguration) {
        val featureEvent = FeatureEvent()
        // The helper gets the event to fill, and the event is logged in every case, even when the
        // helper finds nothing to add.
        PredictiveFeatureLoggingHelper(featureEvent).logFeaturesIfNecessary(application, configuration)
        EventLogger.logEvent(featureEvent)
    }

    companion object {
        /**
         * Shared by all instances, like the tracking context.
         */
        @Volatile
        private var started = false

        /**
         * The instance is looked up on every call rather than cached, so each block uses whatever
         * getInstance returns when it runs.
         */
        private fun trackingContext(): TrackingContext = TrackingContext.getInstance()

        /**
         * The listener told the outcome of eligibility checks, invites and surveys. A custom invite
         * listener shows the invite itself.
         */
        @JvmStatic
        fun setInviteListener(listener: BaseInviteListener?) {
            // This call is not queued: the listener is set at once, even before Core has started.
            trackingContext().setInviteListener(listener)
        }

        @JvmStatic
        fun checkIfEligibleForSurvey() {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                // The flag is read when the block runs, not when the call is made. A call queued
                // before the start therefore sees the value that prepareProduct set.
                if (started) {
                    trackingContext().checkState()
                } else {
                    Logging.log(Logging.LogLevel.WARN, LogTags.TRIGGER_CODE, "Predictive is not started; eligibility not checked")
                }
            }
        }

        @JvmStatic
        fun incrementPageViews() {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                trackingContext().incrementPageViews()
            }
        }

        @JvmStatic
        fun incrementSignificantEventCountWithKey(key: String?) {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                // The key, null included, goes to the tracker unchanged.
                trackingContext().incrementSignificantEventsCountWithKey(key)
            }
        }

        @JvmStatic
        fun setSignificantEventCount(key: String?, value: Int) {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                trackingContext().setSignificantEventCount(key, value)
            }
        }

        @JvmStatic
        fun resetSignificantEventCount(key: String?) {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                trackingContext().resetSignificantEventCount(key)
            }
        }

        @JvmStatic
        fun resetSignificantEvents() {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                trackingContext().resetSignificantEvents()
            }
        }

        @JvmStatic
        fun cancelPendingInvites() {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                trackingContext().cancelPendingInvites()
            }
        }

        /**
         * The app's own invite (shown through a custom listener) was accepted.
         */
        @JvmStatic
        fun customInviteAccepted() {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                trackingContext().customInviteAccepted()
            }
        }

        @JvmStatic
        fun customInviteDeclined() {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                // The decline is logged as an ingestion event before the tracker is told, and both
                // happen in the same queued block.
                EventLogger.logEvent(Event(Event.EventType.CUSTOM_INVITE_DECLINED))
                trackingContext().declineInvitation()
            }
        }

        /**
         * Kept across launches; a null or empty value removes the details of that type.
         */
        @JvmStatic
        fun setContactDetails(contactType: ContactType?, contactDetails: String?) {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                EventLogger.logEvent(Event(Event.EventType.SET_CONTACT_DETAILS))
                // Empty text becomes null, so "" and null both remove the entry. For example,
                // setContactDetails(Email, "") passes null, and Configuration.setContactDetails
                // then removes Email.
                val details = contactDetails?.takeIf { it.isNotEmpty() }
                trackingContext().configuration?.setContactDetails(contactType, details)
                // Configuration.setContactDetails returns early on a null type by itself; for the
                // state, a null type is filtered out here instead.
                if (contactType != null) {
                    trackingContext().state?.setContactDetails(contactType, details)
                }
            }
        }

        /**
         * Null while Core has not started.
         */
        @JvmStatic
        fun getContactDetails(contactType: ContactType?): String? {
            // This getter is not queued. Before Core starts it answers null at once instead of
            // waiting for queued setters to run.
            return if (isCoreStarted) {
                trackingContext().configuration?.getContactDetails(contactType)
            } else {
                null
            }
        }

        @JvmStatic
        fun getAllContactDetails(): Map<ContactType, String>? {
            return if (isCoreStarted) {
                // When the configuration is a Configuration, the map is a fresh copy, so changes
                // to the result do not reach the stored details.
                trackingContext().configuration?.allContactDetails
            } else {
                null
            }
        }

        @JvmStatic
        fun setPreferredContactType(contactType: ContactType?) {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                // Null is written as given to both places; Configuration.getPreferredContactType
                // then answers PhoneNumber.
                trackingContext().configuration?.preferredContactType = contactType
                trackingContext().state?.preferredContactType = contactType
            }
        }

        /**
         * PhoneNumber until another type is set.
         */
        @JvmStatic
        fun getPreferredContactType(): ContactType {
            // This is read without checking whether Core has started; with no configuration yet,
            // the answer is PhoneNumber.
            return trackingContext().configuration?.preferredContactType ?: ContactType.PhoneNumber
        }
    }
}
