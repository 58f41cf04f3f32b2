/*
 * Validates the survey management part of a JSON configuration before the module starts. Each
 * check returns true when it finds a problem. Checks are joined with Kotlin's infix or, which
 * evaluates both sides, so every missing or placeholder field is reported in one pass instead of
 * stopping at the first. Required fields are checked on the top-level object and on each entry of
 * surveyManagement.surveys, and contact surveys need extra ids. The placeholder and optional-field
 * checks read only top-level keys and the invite object.
 */
package com.calbeno.xm.sdk.surveymanagement.configuration

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.configuration.BaseConfigurationValidator
import com.calbeno.xm.sdk.common.configuration.IConfiguration
import com.calbeno.xm.sdk.common.constants.LogTags

internal class SMConfigurationValidator : BaseConfigurationValidator() {

    /**
     * Returns true to block startup. A configuration without a surveyManagement object, or with
     * any rulesEngine object, is rejected outright before any field is checked.
     */
    override fun requiredFieldsMissing(jsonObject: JsonObject): Boolean {
        val messagePrefix = "Survey management module will not start."
        val messageSuffix = requiredErrorPath

        val surveyManagement: JsonObject? = jsonObject.getAsJsonObject("surveyManagement")
        if (surveyManagement == null) {
            return true
        }

        if (jsonObject.getAsJsonObject("rulesEngine") != null) {
            Logging.alwaysLog(
                Logging.LogLevel.ERROR,
                LogTags.SDK_LIB,
                "$messagePrefix Configuration contains rules engine."
            )
            return true
        }

        // notificationType is read from the top-level object, while the surveys come from inside
        // surveyManagement.
        var missingField: Boolean = rejectValueIfNull(jsonObject, "notificationType", "$messagePrefix $messageSuffix")

        val surveys: JsonArray? = surveyManagement.getAsJsonArray("surveys")
        if (surveys != null) {
            for (surveyElement in surveys) {
                // Because or evaluates both operands, each survey's checks still run and log after
                // an earlier field was found missing.
                missingField = missingField or rejectValueIfNull(surveyElement.asJsonObject, "url", "$messagePrefix $messageSuffix")
                // A contact survey must also carry groupId, campaignId and projectId.
                if (isContactSurvey(surveyElement, jsonObject)) {
                    missingField = (missingField
                            or rejectValueIfNull(surveyElement.asJsonObject, "groupId", "$messagePrefix $messageSuffix")
                            or rejectValueIfNull(surveyElement.asJsonObject, "campaignId", "$messagePrefix $messageSuffix")
                            or rejectValueIfNull(surveyElement.asJsonObject, "projectId", "$messagePrefix $messageSuffix"))
                }
            }
        }

        return missingField
    }

    /**
     * A survey's own notificationType takes precedence, and the top-level one is read only when
     * the survey has no such key. The first let always yields a Boolean, so a survey typed, for
     * example, as EXIT_INVITE stays non-contact even when the top level says CONTACT. The result
     * is false when neither key exists.
     */
    private fun isContactSurvey(surveyElement: JsonElement, jsonObject: JsonObject): Boolean {
        val surveyObject = surveyElement.asJsonObject
        val notificationTypeElement = surveyObject.get("notificationType")

        return notificationTypeElement?.let {
            val notificationTypeValue = Gson().fromJson(it, IConfiguration.NotificationType::class.java)
            notificationTypeValue == IConfiguration.NotificationType.CONTACT
        } ?: jsonObject.get("notificationType")?.let {
            val notificationTypeValue = Gson().fromJson(it, IConfiguration.NotificationType::class.java)
            notificationTypeValue == IConfiguration.NotificationType.CONTACT
        } ?: false
    }

    /**
     * Flags fields that still hold the sample configuration's placeholder text. The invite object
     * may be absent, and in that case null is passed on to both of its checks.
     */
    override fun containsInappropriateValues(jsonObject: JsonObject): Boolean {
        val messagePrefix = "Survey management module will not start."
        val messageSuffix = configPath

        var inappropriateValue: Boolean =
            rejectValueIfEquals(
                jsonObject,
                "notificationType",
                "<CHOOSE AN INVITE MODE FROM THE LIST ON THE CALBENO DEVELOPER PORTAL>",
                "$messagePrefix $messageSuffix"
            )

        val invite: JsonObject? = jsonObject.getAsJsonObject("invite")

        inappropriateValue = (inappropriateValue
                or rejectValueIfEquals(
            invite,
            "logo",
            "<YOUR LOGO FILE NAME>",
            "$messagePrefix $messageSuffix"
        )
                or rejectValueIfEquals(
            invite,
            "header",
            "<YOUR HEADER FILE NAME>",
            "$messagePrefix $messageSuffix"
        ))

        return inappropriateValue
    }

    override fun warnOnDeprecatedFields(jsonObject: JsonObject) {
        // no deprecated fields for SM module
    }

    /**
     * Warns without blocking startup when a block is missing for the chosen mode. For example,
     * notificationType CONTACT checks for invite but not for survey. With no notificationType at
     * all, both helper calls return false and nothing is checked.
     */
    override fun warnOnOptionalFields(jsonObject: JsonObject): Boolean {
        var warningPrinted = false
        val messagePrefix = "Survey management module."
        val messageSuffix = optionalWarningPath

        if (notificationTypeDiffers(jsonObject, "EXIT_INVITE")) {
            warningPrinted =
                warningPrinted or rejectValueIfNull(jsonObject, "invite", "$messagePrefix $messageSuffix")
        }

        if (notificationTypeDiffers(jsonObject, "CONTACT")) {
            warningPrinted =
                warningPrinted or rejectValueIfNull(jsonObject, "survey", "$messagePrefix $messageSuffix")
        }

        return warningPrinted
    }

    /**
     * True only when the key exists and its string value differs from the given name.
     */
    private fun notificationTypeDiffers(jsonObject: JsonObject, notificationType: String): Boolean {
        val type = jsonObject.get("notificationType")

        return type != null && type.asString != notificationType
    }

}
