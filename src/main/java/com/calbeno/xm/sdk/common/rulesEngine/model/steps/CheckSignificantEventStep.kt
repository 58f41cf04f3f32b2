/*
 * Supplies the count of a named significant event from the story as the current value for the
 * threshold check inherited from ThresholdCriteriaStep. An event that does not exist gives null,
 * and the step counts as incomplete when name is null or value is -1.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.configuration.SignificantEvent
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext

internal class CheckSignificantEventStep : ThresholdCriteriaStep() {

    init {
        stepName = "checkSignificantEvent"
        failBehavior = FailBehavior.INSTANT
    }

    @SerializedName("name")
    var name: String? = null

    private fun logWarnings() {
        logWarningIfNull(value, "value")
        logWarningIfNull(name, "name")
    }

    override fun currentValue(story: StoryContext): Int? {
        // The lookup is keyed by the configured name, and the event's count becomes the value
        // checked against the threshold.
        val event: SignificantEvent? = story.significantEvents[name]
        return if (event != null) {
            event.count
        } else {
            Logging.log(
                Logging.LogLevel.VERBOSE,
                LogTags.RULES_ENGINE,
                "Significant event with name %s does not exist".format(name)
            )
            // null tells the caller that there is no count to compare.
            null
        }
    }

    override fun requiredValuesMissing(): Boolean {
        // Both name and a value other than -1 are required; warnings are logged only when one is
        // missing.
        val missing = name == null || value == -1
        if (missing) {
            logWarnings()
        }
        return missing
    }

    override fun cancel() {
    }
}
