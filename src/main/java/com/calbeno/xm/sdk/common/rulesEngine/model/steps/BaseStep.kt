/*
 * Base for rule steps: each subclass sets stepName and failBehavior in its init block and
 * overrides run, cancel and requiredValuesMissing as needed. The base run always passes, and the
 * warning helpers log an error-level message naming a configuration field that is absent.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext
import java.util.Locale

open class BaseStep {

    /**
     * lateinit, so reading stepName or failBehavior before a subclass's init assigns them throws.
     */
    lateinit var stepName: String
    lateinit var failBehavior: FailBehavior

    open suspend fun run(story: StoryContext): Boolean {
        return true
    }

    open fun cancel() {}

    private fun logWarning(fieldName: String) {
        Logging.alwaysLog(
            Logging.LogLevel.ERROR,
            LogTags.SDK_LIB,
            String.format(
                Locale.CANADA,
                "It looks like the configuration is missing a field [%s]. Please provide a valid value for that field.",
                fieldName
            )
        )
    }

    protected fun logWarningIfNull(value: String?, key: String) {
        if (value == null) logWarning(key)
    }

    /**
     * For integers -1 marks a missing value, so 0 or any other number logs nothing.
     */
    protected fun logWarningIfNull(value: Int, key: String) {
        if (value == -1) logWarning(key)
    }

    open fun requiredValuesMissing(): Boolean = false
}
