/*
 * Provides the shared run logic for steps that compare a current integer, supplied by a subclass
 * through currentValue, against a configured threshold. run fetches that value and fails when it
 * is null; otherwise it applies the configured Comparison, defaulting to GreaterEqual. A value of
 * -1 marks the threshold as missing, which requiredValuesMissing reports and logs.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext

abstract class ThresholdCriteriaStep : BaseStep()
{
    @SerializedName("comparator")
    var comparator: Comparison? = null

    /**
     * -1 serves as the unset marker, so a real threshold of -1 is treated by requiredValuesMissing
     * as absent.
     */
    @SerializedName("value")
    var value: Int = -1

    /**
     * Returning null makes run fail the step without comparing anything.
     */
    abstract fun currentValue(story: StoryContext): Int?

    override suspend fun run(story: StoryContext): Boolean
    {
        Logging.log(Logging.LogLevel.VERBOSE, LogTags.RULES_ENGINE, String.format("Executing threshold criteria step %s.", stepName))

        // Get current value
        val currentValue = currentValue(story) ?: run {
            Logging.log(Logging.LogLevel.VERBOSE, LogTags.RULES_ENGINE, String.format("Couldn't get the current value for step %s.", stepName))
            return false
        }

        // Compare
        val isMatch = matches(currentValue, comparator ?: Comparison.GreaterEqual)
        if (isMatch)
        {
            Logging.log(Logging.LogLevel.VERBOSE, LogTags.RULES_ENGINE, "Threshold criteria met")
        }

        return isMatch
    }

    /**
     * Each branch puts currentValue on the left and value on the right. For example, Less with
     * current 3 and value 5 is true.
     */
    private fun matches(currentValue: Int, comparison: Comparison): Boolean
        = when(comparison)
        {
            Comparison.Greater -> isGreaterThan(currentValue)
            Comparison.GreaterEqual -> isGreaterThanOrEqual(currentValue)
            Comparison.Less -> isLessThan(currentValue)
            Comparison.LessEqual -> isLessThanOrEqual(currentValue)
            Comparison.Equal -> isEqualTo(currentValue)
            Comparison.NotEqual -> isNotEqualTo(currentValue)
        }

    private fun isGreaterThan(currentValue: Int): Boolean
    {
        Logging.log(Logging.LogLevel.VERBOSE, LogTags.RULES_ENGINE, String.format("Checking whether %d is greater than %d", currentValue, value))
        return currentValue > value
    }

    private fun isGreaterThanOrEqual(currentValue: Int): Boolean
    {
        Logging.log(Logging.LogLevel.VERBOSE, LogTags.RULES_ENGINE, String.format("Checking whether %d is greater than or equal to %d", currentValue, value))
        return currentValue >= value
    }

    private fun isLessThan(currentValue: Int): Boolean
    {
        Logging.log(Logging.LogLevel.VERBOSE, LogTags.RULES_ENGINE, String.format("Checking whether %d is less than %d", currentValue, value))
        return currentValue < value
    }

    private fun isLessThanOrEqual(currentValue: Int): Boolean
    {
        Logging.log(Logging.LogLevel.VERBOSE, LogTags.RULES_ENGINE, String.format("Checking whether %d is less than or equal to %d", currentValue, value))
        return currentValue <= value
    }

    private fun isEqualTo(currentValue: Int): Boolean
    {
        Logging.log(Logging.LogLevel.VERBOSE, LogTags.RULES_ENGINE, String.format("Checking whether %d is equal to %d", currentValue, value))
        return currentValue == value
    }

    private fun isNotEqualTo(currentValue: Int): Boolean
    {
        Logging.log(Logging.LogLevel.VERBOSE, LogTags.RULES_ENGINE, String.format("Checking whether %d is not equal to %d", currentValue, value))
        return currentValue != value
    }

    /**
     * True only when value is -1, and in that case a warning is logged through logWarningIfNull;
     * apply hands back the Boolean itself.
     */
    override fun requiredValuesMissing(): Boolean
        = (value == -1).apply { if (this) {logWarnings()} }

    private fun logWarnings()
    {
        logWarningIfNull(value, "value")
    }
}
