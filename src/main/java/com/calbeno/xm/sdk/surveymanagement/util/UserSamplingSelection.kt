/*
 * Both checks go through isSampledIn, which asks SamplingRateChecker about a rate within a
 * namespace. When no application is available, it falls back to a fixed answer that needs no
 * stored bucket.
 */
package com.calbeno.xm.sdk.surveymanagement.util

import android.app.Application
import com.calbeno.xm.sdk.common.CoreContext
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.configuration.IConfiguration
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.utils.SamplingRateChecker

/**
 * Decides whether this user is sampled in, for Survey Management's surveys and for a story's
 * sampling rate. The user's buckets are kept across launches (SamplingRateChecker), so a rate gives
 * the same answer every time; each survey name draws its own bucket. Made anew for each
 * configuration that SurveyManagementContext or StoryEngineContext is given; the buckets survive
 * that.
 */
class UserSamplingSelection(application: Application?, @Suppress("UNUSED_PARAMETER") configuration: IConfiguration) {

    /**
     * The given application is preferred and CoreContext's is used otherwise; when both are null
     * there is no checker.
     */
    private val checker: SamplingRateChecker? =
        (application ?: CoreContext.getInstance().application)?.let { SamplingRateChecker(it) }

    /**
     * Whether the user is sampled in at this rate (percent), as a story's sampling step asks.
     */
    fun checkIsUserEnabledState(currentRate: Int): Boolean {
        // Every story sampling step shares this one namespace, so two steps at the same rate give
        // the same answer.
        return isSampledIn(currentRate, STATE_NAMESPACE)
    }

    /**
     * Whether the user is sampled in for the survey, at the survey's sampling rate.
     */
    fun checkIsUserEnabled(survey: MeasureConfigurationInternal): Boolean {
        // Example: a survey named exit is checked in the namespace surveyManagement.survey.exit,
        // apart from other surveys and from the state namespace.
        return isSampledIn(survey.samplingRate, SURVEY_NAMESPACE_PREFIX + survey.name)
    }

    private fun isSampledIn(rate: Int, namespace: String): Boolean {
        val sampledIn = if (checker != null) {
            checker.isSampledIn(rate, namespace)
        } else {
            // Without an application the bucket cannot be kept: only a full rate samples in.
            Logging.log(Logging.LogLevel.WARN, LogTags.SDK_LIB, "No application for sampling; rate $rate treated as ${rate >= 100}")
            // A rate of 100 or more samples in; 99 or less, including 0 and negative rates,
            // samples out.
            rate >= 100
        }
        Logging.log(Logging.LogLevel.DEBUG, LogTags.SDK_LIB, "Sampling $namespace at $rate%: $sampledIn")
        return sampledIn
    }

    private companion object {
        const val STATE_NAMESPACE = "surveyManagement"
        const val SURVEY_NAMESPACE_PREFIX = "surveyManagement.survey."
    }
}
