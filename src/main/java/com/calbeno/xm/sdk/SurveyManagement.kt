/*
 * Exposes Survey Management's static calls and lifecycle hooks, all routed to the process-wide
 * SurveyManagementContext, which Predictive also prepares and configures. The enabled flag decides
 * whether the queued show calls reach the context. prepareProduct and
 * completeProductInitialization raise it, while initStubInstance and stopProduct clear it. Show
 * calls made before Core starts wait in the queue and read the flag only when they run, so they
 * are shown or dropped depending on how the start went.
 */
package com.calbeno.xm.sdk

import android.app.Application

import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.configuration.IConfiguration
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.product.Product
import com.calbeno.xm.sdk.common.storyEngine.listeners.BaseInviteListener
import com.calbeno.xm.sdk.internal.BaseProduct
import com.calbeno.xm.sdk.surveymanagement.SurveyManagementContext
import com.calbeno.xm.sdk.surveymanagement.configuration.SMConfigurationValidator

/**
 * Survey Management: surveys named in the configuration's `surveyManagement` section, shown on
 * the app's request by name. Core starts it when that section is valid.
 */
open class SurveyManagement : BaseProduct(), Product {

    /**
     * Prepares the context with the application, then gives it the configuration.
     */
    override fun prepareProduct(application: Application,
                                configuration: IConfiguration): Boolean {
        val ret = SurveyManagementContext.prepare(application)
        SurveyManagementContext.setConfiguration(configuration)
        // The flag is raised whatever prepare returned; only the return value carries that result.
        enabled = true
        return ret
    }

    override fun getIsStarted(): Boolean {
        return enabled
    }

    override fun resetProductState() {
        // Survey Management keeps its state in the tracking context, which Predictive resets.
    }

    override fun initStubInstance() {
        // After this, the show calls below only log a warning and show nothing.
        Logging.log(Logging.LogLevel.INFO, LogTags.SDK_LIB, "Survey Management not configured; its calls do nothing")
        enabled = false
    }

    override fun stopProduct() {
        super.stopProduct()
        enabled = false
    }

    override fun validateConfig(json: String): Boolean {
        return SMConfigurationValidator().validate(json)
    }

    override fun completeProductInitialization(
            application: Application,
            oldConfig: IConfiguration,
            newConfig: IConfiguration
    ) {
        SurveyManagementContext.setConfiguration(newConfig)
        // A new configuration re-enables the module, even after initStubInstance or stopProduct
        // cleared the flag.
        enabled = true
    }

    /**
     * Survey Management logs no feature event of its own.
     */
    override fun logFeatures(application: Application, configuration: IConfiguration) {
    }

    companion object {
        /**
         * Whether the calls reach SurveyManagementContext: true while a configuration with a valid
         * `surveyManagement` section is in use.
         */
        @Volatile
        private var enabled = false

        /**
         * Sets the listener told about Survey Management's invites; a custom invite listener shows
         * the invites itself. Kept whether or not Core has started.
         */
        @JvmStatic
        fun setInviteListener(listener: BaseInviteListener?) {
            // Neither queued nor gated by enabled, so the listener is in place before any show
            // call runs.
            SurveyManagementContext.setInviteListener(listener)
        }

        /**
         * Shows the invite of the configured survey with this name.
         */
        @JvmStatic
        fun showInviteForName(name: String) {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                // The flag is read when the block runs, so a call queued before the start follows
                // the outcome of that start.
                if (enabled) {
                    SurveyManagementContext.showInviteForName(name)
                } else {
                    Logging.log(Logging.LogLevel.WARN, LogTags.SDK_LIB, "Survey Management is not started; invite $name not shown")
                }
            }
        }

        /**
         * Shows the configured survey with this name, without an invite.
         */
        @JvmStatic
        fun showSurveyForName(name: String) {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                if (enabled) {
                    SurveyManagementContext.showSurveyForName(name)
                } else {
                    Logging.log(Logging.LogLevel.WARN, LogTags.SDK_LIB, "Survey Management is not started; survey $name not shown")
                }
            }
        }
    }
}
