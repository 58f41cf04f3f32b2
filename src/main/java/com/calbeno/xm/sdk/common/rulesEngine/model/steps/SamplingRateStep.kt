/*
 * Decides whether the user falls inside a sampling percentage. A rate outside 1 to 100 fails at
 * once, and a valid rate is passed with a namespace to StoryContext.isSampledIn, which makes the
 * decision. The namespace falls back to "global" when none is configured.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext

internal class SamplingRateStep : BaseStep() {

    init {
        stepName = "samplingRate"
        failBehavior = FailBehavior.INSTANT
    }

    /**
     * Read from the JSON key "value", and left at 100 when the config omits it.
     */
    @SerializedName("value")
    var samplingRate: Int = 100

    @SerializedName("namespace")
    var namespace: String? = null

    /**
     * Used when namespace is null, so steps without a namespace share one sampling pool key.
     */
    private val defaultNamespace: String = "global"

    override suspend fun run(context: StoryContext): Boolean {
        Logging.log(
            Logging.LogLevel.VERBOSE,
            LogTags.RULES_ENGINE,
            "Executing step %s".format(stepName)
        )
        // A rate of 0 or below can never sample anyone in, so it fails without asking the context.
        if (samplingRate <= 0) {
            Logging.log(
                Logging.LogLevel.VERBOSE,
                LogTags.RULES_ENGINE,
                "Step %s failed, sampling rate is %d (must be > 0)".format(
                    stepName,
                    samplingRate
                )
            )
            return false
        }
        // For example, 150 fails here, while 25 goes on to isSampledIn.
        if (samplingRate > 100) {
            Logging.log(
                Logging.LogLevel.VERBOSE,
                LogTags.RULES_ENGINE,
                "Step %s failed, sampling rate is %d (must be <= 100)".format(
                    stepName,
                    samplingRate
                )
            )
            return false
        }
        // Only this call decides membership, using the rate and the namespace.
        if (!context.isSampledIn(
                samplingRate,
                namespace ?: defaultNamespace
            )
        ) {
            Logging.log(
                Logging.LogLevel.VERBOSE,
                LogTags.RULES_ENGINE,
                "Step %s failed, user is not in sampling pool".format(stepName)
            )
            return false
        }
        return true
    }

    override fun cancel() {
    }
}
