/*
 * Defines a story step that checks whether surveys were shown within a recent timeframe, reading
 * shown-survey dates from the story context. run parses the timeframe, defaulting to "30d", and
 * satisfiesCondition picks a check by comparator. hasAnySurveysBeenShown then filters the records
 * by optional IDs and tests each date against the window.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.enums.SurveyShownComparator
import com.calbeno.xm.sdk.common.rulesEngine.utils.TimeframeParser
import java.util.Date
import java.util.HashMap

/**
 * A class to represent the surveyShown step in a story
 */
class SurveyShownStep : BaseStep()
{
    @SerializedName("timeframe")
    var timeframe: String? = null

    @SerializedName("comparator")
    var comparator: SurveyShownComparator? = null

    @SerializedName("surveyIds")
    var surveyIds: List<String>? = null

    init
    {
        stepName = "surveyShown"
        failBehavior = FailBehavior.INSTANT
    }

    /**
     * cancel is a no-op because run never suspends on anything that could be interrupted.
     */
    override fun cancel()
    {
    }

    override suspend fun run(story: StoryContext): Boolean
    {
        Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Step $stepName entered")
        val validTimeframe = timeframe ?: "30d"
        val timeframeMillis = TimeframeParser.parseToMillis(validTimeframe)
        // parseToMillis signals an unparseable timeframe with -1, and that fails the step before
        // any survey is examined.
        if (timeframeMillis == -1L)
        {
            Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Step " + stepName + " failed, could not parse timeframe," +
                    " please make sure the timeframe is in valid format")
            return false
        }

        val conditionSatisfied = satisfiesCondition(story.getShownSurveys(), timeframeMillis)
        Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Survey shown condition ${if (conditionSatisfied) "has been" else "has not been"} met within $validTimeframe")

        return conditionSatisfied
    }

    private fun satisfiesCondition(shownSurveys: HashMap<String, Date>?, timeframeMillis: Long): Boolean
    {
        // A null comparator acts as None, so the step then passes only when nothing was shown in
        // the window. Contains and ContainsNot return false when surveyIds is null or empty, so
        // ContainsNot with no IDs is false rather than true.
        return when(comparator ?: SurveyShownComparator.None)
        {
            SurveyShownComparator.Any -> hasAnySurveysBeenShown(shownSurveys, timeframeMillis)
            SurveyShownComparator.None -> !hasAnySurveysBeenShown(shownSurveys, timeframeMillis)
            SurveyShownComparator.Contains -> if (surveyIds.isNullOrEmpty()) false else hasAnySurveysBeenShown(shownSurveys, timeframeMillis, surveyIds!!.toSet())
            SurveyShownComparator.ContainsNot -> if (surveyIds.isNullOrEmpty()) false else !hasAnySurveysBeenShown(shownSurveys, timeframeMillis, surveyIds!!.toSet())
        }
    }

    private fun hasAnySurveysBeenShown(shownSurveys: HashMap<String, Date>?, timeframeMillis: Long, surveyIds: Set<String>? = null): Boolean
    {
        if (shownSurveys == null)
        {
            return false
        }

        // A record counts when both its key and its date are non-null and, if IDs are given, its
        // key is among them. A null ID set matches every survey.
        return shownSurveys.mapNotNull {(surveyId, surveyShown) ->
                if (surveyId != null && surveyShown != null && (surveyIds?.contains(surveyId) != false))
                surveyShown else null }
                    .any { isNotPassedRepeatDate(it, timeframeMillis) }
    }

    /**
     * True while the show date plus the window is still in the future. For example, a date 1,000
     * ms ago with a 5,000 ms window passes, a date 6,000 ms ago fails, and the exact boundary
     * fails.
     */
    private fun isNotPassedRepeatDate(surveyShown: Date, timeframeMillis: Long)
        = surveyShown.time + timeframeMillis > Date().time
}
