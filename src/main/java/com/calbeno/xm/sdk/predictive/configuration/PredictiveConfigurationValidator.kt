/*
 * Each check logs through the base class helpers and returns true when something is wrong.
 * Kotlin's Boolean or does not short-circuit, so every field is checked and reported even after
 * the first failure.
 */
package com.calbeno.xm.sdk.predictive.configuration

import com.google.gson.JsonObject
import com.calbeno.xm.sdk.common.configuration.BaseConfigurationValidator
import com.calbeno.xm.sdk.common.utils.JsonValidator

/**
 * Validates the Predictive module's part of the configuration: its "measures".
 */
internal class PredictiveConfigurationValidator : BaseConfigurationValidator() {

    /**
     * Without measures the module simply does not start, so that is not logged. With them, the
     * notification type and each measure's surveyId are required.
     */
    override fun requiredFieldsMissing(jsonObject: JsonObject): Boolean {
        // A missing measures key, or one that is not an array, ends the check with true before any
        // field is examined.
        val measures = jsonObject.get("measures")?.takeIf { it.isJsonArray }?.asJsonArray ?: return true
        val message = "Predictive module will not start. $requiredErrorPath"

        var missingField = rejectValueIfNull(jsonObject, "notificationType", message)
        for (measure in measures) {
            // Each measure must have a surveyId; each measure that lacks one is rejected in turn.
            missingField = missingField or rejectValueIfNull(measure.asJsonObject, "surveyId", message)
        }
        return missingField
    }

    override fun containsInappropriateValues(jsonObject: JsonObject): Boolean {
        val message = "Predictive module will not start. $configPath"

        var inappropriateValue = rejectValueIfEquals(
            jsonObject,
            "notificationType",
            "<CHOOSE AN INVITE MODE FROM THE LIST ON THE CALBENO DEVELOPER PORTAL>",
            message
        )
        // Null when the configuration has no invite object.
        val invite: JsonObject? = jsonObject.getAsJsonObject("invite")
        inappropriateValue = (inappropriateValue
                or rejectValueIfEquals(invite, "logo", "<YOUR LOGO FILE NAME>", message)
                or rejectValueIfEquals(invite, "header", "<YOUR HEADER FILE NAME>", message))

        for (measure in jsonObject.getAsJsonArray("measures")) {
            val measureObject = measure.asJsonObject
            // samplingRate is optional and checked only when present; the bounds 0 and 100 match
            // the percentage SamplingRateChecker.isSampledIn takes.
            if (measureObject.has("samplingRate")) {
                inappropriateValue = inappropriateValue or JsonValidator.checkIntegerInRange(
                    measureObject, "samplingRate",
                    "Predictive module will not start. samplingRate must be from 0 to 100.", 0, 100
                )
            }
        }
        return inappropriateValue
    }

    override fun warnOnOptionalFields(jsonObject: JsonObject): Boolean {
        val message = "Predictive module. $optionalWarningPath"
        // Both optional fields are checked even when invite is already missing, because or
        // evaluates both sides.
        return rejectValueIfNull(jsonObject, "invite", message) or
               rejectValueIfNull(jsonObject, "survey", message)
    }

    override fun warnOnDeprecatedFields(jsonObject: JsonObject) {
        // no deprecated fields for the Predictive module
    }
}
