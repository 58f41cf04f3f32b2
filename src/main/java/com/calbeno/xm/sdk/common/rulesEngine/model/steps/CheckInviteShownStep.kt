/*
 * Checks whether any invite was shown within a recent timeframe, then passes or fails according to
 * the comparator. Any passes when such an invite exists, and None passes when none does. run
 * parses the timeframe, defaulting to "30d", and scans the story's shown-invite dates. It then
 * applies checkCriteria to the result. A timeframe that cannot be parsed fails the step before any
 * dates are read.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.enums.ComparatorKind
import com.calbeno.xm.sdk.common.rulesEngine.utils.TimeframeParser
import java.util.Date

class CheckInviteShownStep : BaseStep() {
    // for example: "30d"
    @SerializedName("timeframe")
    var timeframe: String? = null

    @SerializedName("comparator")
    var comparator: ComparatorKind? = ComparatorKind.None

    init {
        stepName = "checkInviteShown"
        failBehavior = FailBehavior.INSTANT
    }

    private fun checkCriteria(currentValue: Boolean, comparator: ComparatorKind): Boolean {
        return when (comparator) {
            ComparatorKind.Any -> {
                currentValue
            }
            ComparatorKind.None -> {
                currentValue.not()
            }
        }
    }

    private fun isNotPassedRepeatDate(inviteCreationDate: Date, timeFrame: Long): Boolean {
        // A date counts as recent while creation time plus timeframe is strictly later than now.
        // For example, an invite shown 10 days ago with a 30d timeframe is recent, and one shown
        // 31 days ago is not.
        return (inviteCreationDate.time + timeFrame) > Date().time
    }

    override suspend fun run(story: StoryContext): Boolean {
        Logging.log(
            Logging.LogLevel.VERBOSE,
            LogTags.RULES_ENGINE,
            "Step ".plus(stepName).plus(" entered")
        )

        // An absent timeframe falls back to thirty days.
        val timeframeString = timeframe ?: "30d"

        val timeframeMs = TimeframeParser.parse(timeframeString)
        if (timeframeMs == -1L) {
            // we could not parse the input timeframe, indicates an incorrect format
            Logging.alwaysLog(
                Logging.LogLevel.WARN,
                LogTags.RULES_ENGINE,
                "Step ".plus(stepName)
                    .plus(" failed, could not parse timeframe, please make sure the timeframe is in valid format")
            )
            return false
        }

        // Null dates are skipped; a null map or no dates counts as no recent invite.
        val result = story.shownInvites.let { invites ->
            val dates: List<Date> =
                invites?.values?.filterNotNull() ?: emptyList()
            // An empty list gives false, so with the None comparator a story with no shown invites
            // passes.
            dates.any { date ->
                isNotPassedRepeatDate(date, timeframeMs)
            }
        }

        Logging.log(
            Logging.LogLevel.DEBUG,
            LogTags.RULES_ENGINE,
            "An invite has ".plus(if (result) "" else "not ").plus(" been shown during last ")
                .plus(timeframeString)
        )

        return (checkCriteria(result, comparator ?: ComparatorKind.None))
    }

    override fun cancel() {
        // nothing to do here
    }

    /**
     * Nothing is required because both fields have fallbacks in run.
     */
    override fun requiredValuesMissing(): Boolean {
        return false
    }
}
