/*
 * Measures whole days since the story's first or last launch, chosen by the since field.
 * currentValue hands that count to the threshold check in ThresholdCriteriaStep. A missing or
 * unrecognised since value, or a null launch date, yields null instead of a number.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext
import java.util.Date
import java.util.concurrent.TimeUnit

class CheckDaysElapsedStep : ThresholdCriteriaStep() {

    // use firstLaunch or lastLaunch
    @SerializedName("since")
    var comparisonType: String? = null

    init {
        stepName = "CheckDaysElapsedStep"
        failBehavior = FailBehavior.INSTANT
    }

    private fun comparisonValue(story: StoryContext): Date? {
        return try {
            // Capitalising the first letter turns "firstLaunch" into "FirstLaunch" so it matches
            // the enum constant name; any other spelling makes valueOf throw, which the catch
            // below turns into null.
            val comparisonType =
                comparisonType
                    ?.replaceFirstChar { it.uppercase() }
                    ?.let { LaunchReference.valueOf(it) }

            when (comparisonType) {
                LaunchReference.FirstLaunch -> story.firstLaunchDate
                LaunchReference.LastLaunch -> story.lastLaunchDate
                else -> null
            }
        } catch (ex: Exception) {
            Logging.alwaysLog(
                Logging.LogLevel.DEBUG,
                LogTags.RULES_ENGINE,
                String.format("Couldn't perform days elapsed comparison. Error: %s.", ex.message)
            )
            null
        }
    }

    private fun daysElapsedSince(comparisonDate: Date?): Int? {
        if (comparisonDate == null) return null

        val currentDate = Date()

        val differenceInMS = currentDate.time - comparisonDate.time

        // Truncates toward zero, so 36 hours (129,600,000 ms) counts as 1 day. A comparison date
        // less than a day in the future gives 0, and one further ahead gives a negative count.
        return TimeUnit.DAYS.convert(differenceInMS, TimeUnit.MILLISECONDS).toInt()
    }

    override fun currentValue(story: StoryContext): Int? =
        daysElapsedSince(comparisonValue(story))

    override fun cancel() {
        //Nothing to do here.
    }
}
