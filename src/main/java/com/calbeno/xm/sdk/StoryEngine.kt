/*
 * Exposes the Story Engine product to the host app. Lifecycle hooks from BaseProduct set up
 * StoryEngineContext and a StoryEngineFacade, while static companion methods let callers read and
 * write properties and drive contact details, significant events, invites and stories.
 * prepareProduct must run before the facade exists; until then getIsStarted is false and facade
 * calls do nothing through safe calls. Mutating calls go through
 * submitRunnableOrAddToQueueIfSdkNotStarted so they can run later, whereas getters return null or
 * -1 while the core is not started.
 */
package com.calbeno.xm.sdk

import android.app.Application

import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.configuration.ContactType
import com.calbeno.xm.sdk.common.configuration.IConfiguration
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger
import com.calbeno.xm.sdk.common.product.Product
import com.calbeno.xm.sdk.common.rulesEngine.events.EventPublisher
import com.calbeno.xm.sdk.common.rulesEngine.listeners.PresentationEventListener
import com.calbeno.xm.sdk.common.rulesEngine.listeners.StoryEventListener
import com.calbeno.xm.sdk.internal.BaseProduct
import com.calbeno.xm.sdk.internal.StoryEngineFacade
import com.calbeno.xm.sdk.internal.StoryEngineFacadeStub
import com.calbeno.xm.sdk.rulesEngine.StoryEngineContext
import com.calbeno.xm.sdk.rulesEngine.configuration.RulesEngineConfigurationValidator
import com.calbeno.xm.sdk.rulesEngine.properties.PropertyException
import com.calbeno.xm.sdk.rulesEngine.properties.transmittedValues
import com.calbeno.xm.sdk.rulesEngine.properties.PropertyStore

/**
 * Provides helper methods for the Story Engine.
 *
 */

open class StoryEngine : BaseProduct(), Product {
    /**
     * Configures the context (enabled only when REConfiguration is present), prepares it, then
     * wraps it in a real facade; the facade is assigned whatever prepare returned, and that result
     * is what the caller gets.
     */
    override fun prepareProduct(application: Application,
                                configuration: IConfiguration): Boolean {
        initStoryEngine(configuration, checkShouldEnable())
        val ret = StoryEngineContext.prepare(application)
        instance = StoryEngineFacade(StoryEngineContext)
        return ret
    }


    /**
     * @return whether the module has been started and is ready for duty
     */
    override fun getIsStarted(): Boolean {
        return instance != null
    }

    /**
     * Resets the facade if one exists; the shared property store is cleared in either case, so
     * properties set before start are lost too.
     */
    override fun resetProductState() {
        if (instance != null) {
            instance!!.reset()
        }
        store.clear()
    }

    /**
     * Installs a stub facade, which makes getIsStarted report true and routes companion calls to
     * the stub.
     */
    override fun initStubInstance() {
        instance = StoryEngineFacadeStub()
    }

    /**
     * Reads the base class's config, not the configuration passed to the caller, so enablement
     * follows whatever config currently holds.
     */
    private fun checkShouldEnable() : Boolean {
        return !(config.REConfiguration == null)
    }

    private fun initStoryEngine(newConfig : IConfiguration, isEnabled : Boolean){

        Logging.log(Logging.LogLevel.INFO, LogTags.SDK_LIB, "isStoryEngineEnabled: " + isEnabled)
        if ( !isEnabled)
        {
            Logging.log(Logging.LogLevel.INFO, LogTags.SDK_LIB, "Initializing context with Story Engine disabled")
            // Passing null leaves the context without a configuration; the customer ID is not
            // touched on this path.
            StoryEngineContext.setConfiguration(null)
        }
        else {
            Logging.log(Logging.LogLevel.INFO, LogTags.SDK_LIB, "Initializing context with Story Engine enabled")
            StoryEngineContext.setConfiguration(newConfig)

            // A null or empty customerId falls back to "UNDEFINED", so the event logger gets a
            // non-empty ID whenever the engine is enabled.
            var customerID = "UNDEFINED"
            newConfig.customerId?.takeIf { it.isNotEmpty() }?.let {
                customerID = it
            }
            EventLogger.setCustomerId(customerID)
        }
    }

    override fun stopProduct() {
        super.stopProduct()
    }

    override fun validateConfig(json: String): Boolean {
        return RulesEngineConfigurationValidator().validate(json)
    }

    override fun completeProductInitialization(
            application: Application,
            oldConfig: IConfiguration,
            newConfig: IConfiguration
    ) {
        // Re-runs the same enable check and context setup with the new configuration; oldConfig
        // and application are not used here.
        initStoryEngine(newConfig, checkShouldEnable())
    }

    override fun logFeatures(application: Application, configuration: IConfiguration) {
    }

    companion object {
        /**
         * Companion-level, so every StoryEngine instance and all static property methods share
         * this one store.
         */
        private val store = PropertyStore()
        /**
         * Null until prepareProduct or initStubInstance assigns it; each static facade call uses a
         * safe call, so calls made while it is null do nothing.
         */
        protected var instance: StoryEngineFacade? = null

        @JvmStatic
        internal fun startRulesEngine() {
            Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Starting Rules Engine")
            instance?.startRulesEngine()
        }

        @JvmStatic
        fun removeProperty(key: String) {
            store.remove(key)
        }

        @JvmStatic
        @JvmOverloads
        @Throws(PropertyException.InvalidIncrementTarget::class)
        fun incrementIntProperty(key: String, amount: Int = 1) {
            // Default amount is 1, so incrementIntProperty(key) adds one; InvalidIncrementTarget
            // from the store is declared for Java callers.
            store.increment(key, amount)
        }

        @JvmStatic
        @JvmOverloads
        @Throws(PropertyException.ConfigurationMismatch::class)
        fun setIntProperty(key: String, value: Int, multiple: Boolean = false, transmit: Boolean = true) {
            // multiple and transmit default to false and true; the Kotlin class is passed so the
            // store knows the value's type, and ConfigurationMismatch is declared for Java
            // callers.
            store.set(key, value, multiple, transmit, Int::class)
        }

        @JvmStatic
        @JvmOverloads
        @Throws(PropertyException.ConfigurationMismatch::class)
        fun setStringProperty(key: String, value: String, multiple: Boolean = false, transmit: Boolean = true) {
            store.set(key, value, multiple, transmit, String::class)
        }

        @JvmStatic
        @JvmOverloads
        @Throws(PropertyException.ConfigurationMismatch::class)
        fun setBoolProperty(key: String, value: Boolean, multiple: Boolean = false, transmit: Boolean = true) {
            store.set(key, value, multiple, transmit, Boolean::class)
        }

        @JvmStatic
        fun setStoryListener(listener: StoryEventListener?) {
            EventPublisher.shared.storyDelegate = listener
        }

        @JvmStatic
        fun setPresentationListener(listener: PresentationEventListener?) {
            EventPublisher.shared.presentationDelegate = listener
        }

        @JvmStatic
        fun getProperty(key: String): Any? {


            // Lookups try Int, then String, then Boolean and return the first non-null match, so
            // this order decides which type is reported; a key found by none of the three yields
            // null.
            store.get(key, Int::class)?.let {
                return it
            }

            store.get(key, String::class)?.let {
                return it
            }

            store.get(key, Boolean::class)?.let {
                return it
            }

            return null
        }

        @JvmStatic
        fun getPreferredContactType(): ContactType {
            // Falls back to ContactType.PhoneNumber when no facade exists or it returns null.
            return instance?.getPreferredContactType() ?: ContactType.PhoneNumber;
        }

        @JvmStatic
        fun setPreferredContactType(contactType: ContactType?) {
            // Wrapped so the call can be queued when the SDK has not started; once run, a null
            // facade makes it do nothing.
            submitRunnableOrAddToQueueIfSdkNotStarted {
                instance?.setPreferredContactType(contactType)
            }
        }

        @JvmStatic
        fun setContactDetails(contactType: ContactType?, contactDetails: String?) {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                instance?.setContactDetails(contactType, contactDetails)
            }
        }

        @JvmStatic
        fun getContactDetails(contactType: ContactType?): String? {
            // Getters are not queued, so this returns null before the core starts and also when no
            // facade exists.
            return if (isCoreStarted) {
                instance?.getContactDetails(contactType)
            } else {
                null
            }
        }

        @JvmStatic
        fun getAllContactDetails()
                : Map<ContactType, String>? {
            return if (isCoreStarted) {
                instance?.getAllContactDetails()
            } else {
                null
            }
        }


        /**
         *
         * SignificantEventAction Methods
         *
         */
        @JvmStatic
        fun incrementPageViews() {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                instance?.incrementPageViews()
            }
        }

        @JvmStatic
        fun getPageViews()
                : Int {
            return if (isCoreStarted) {
                // -1 marks an unavailable count, both when the core has not started and when no
                // facade exists; the inner return exits the function directly.
                return instance?.getPageViews() ?: -1
            } else {
                -1
            }
        }

        @JvmStatic
        fun resetSignificantEvents() {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                instance?.resetSignificantEvents()
            }
        }

        @JvmStatic
        fun refreshPendingInvites() {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                instance?.refreshPendingInvites()
            }
        }

        @JvmStatic
        fun cancelPendingInvites() {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                instance?.cancelPendingInvites()
            }
        }

        @JvmStatic
        fun runStory(name: String) {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                instance?.runStory(name)
            }
        }

        @JvmStatic
        fun setSignificantEventCount(key: String?, value: Int) {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                instance?.setSignificantEventCount(key, value)
            }
        }

        @JvmStatic
        fun resetSignificantEventCount(key: String?) {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                instance?.resetSignificantEventCount(key)
            }
        }

        @JvmStatic
        fun incrementSignificantEventCountWithKey(key: String?) {
            submitRunnableOrAddToQueueIfSdkNotStarted {
                instance?.incrementSignificantEventCountWithKey(key)
            }
        }

        /**
         * Get all properties that are transmitted
         *
         * @return Map of key-value transmitted properties
         */
        @JvmStatic
        internal fun getTransmittedProperties(): Map<String, String> {
            // Delegates to the transmittedValues extension imported for PropertyStore; values come
            // back as strings keyed by property name.
            return store.transmittedValues()
        }

    }
}
