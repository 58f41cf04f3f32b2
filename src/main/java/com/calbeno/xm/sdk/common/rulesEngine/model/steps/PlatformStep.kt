/*
 * Compares the fixed platform string "Android" with the configured value using a string
 * comparator. If no comparator is configured, it uses Equal, and a blank value marks the step as
 * missing required values.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.enums.Comparator

internal class PlatformStep : BaseStep() {
    init {
        stepName = "platform"
        failBehavior = FailBehavior.ABORT_STORY
    }

    var value: String = ""
    /**
     * This is the left-hand side of every comparison in run.
     */
    private val currentPlatform: String = "Android"
    var comparator: StringComparisonType? = null

    private fun logWarnings() {
        logWarningIfNull(value, "platform step 'value' property")
    }

    override fun requiredValuesMissing(): Boolean {
        // isBlank treats both an empty string and whitespace as missing, and an empty string is
        // also the default.
        val missing = value.isBlank()
        if (missing) {
            logWarnings()
        }
        return missing
    }

    override suspend fun run(context: StoryContext): Boolean {

        Logging.devLog(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Step $stepName entered")

        Logging.devLog(
            Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE,
            "The expected value is $value, current platform is $currentPlatform, comparator is $comparator"
        )

        // For example, value "Android" with a null comparator goes through Equal and returns true.
        return Comparator.StringComparator(comparator ?: StringComparisonType.Equal)
            .matches(currentPlatform, value)
    }
}
