/*
 * validate works as a template: it parses the text, then runs the overridable checks in a fixed
 * order of required fields, inappropriate values, optional warnings and deprecated warnings. Only
 * the first two can refuse the configuration. The warning steps run after both pass and never
 * change the result. Subclasses override the checks and build on rejectValueIfNull and
 * rejectValueIfEquals, which report through JsonValidator.
 */
package com.calbeno.xm.sdk.common.configuration

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.utils.JsonValidator

/**
 * Validates a configuration JSON. A configuration is refused when it is not a JSON object, misses
 * a required field or holds an inappropriate value, each reason logged; missing optional fields
 * and deprecated fields only warn. These rules are the core's; each module's validator overrides
 * them with its own.
 */
open class BaseConfigurationValidator {

    protected val requiredErrorPath = "Required configuration field is missing:"
    protected val configPath = "Replace the placeholder value of configuration field:"
    protected val optionalWarningPath = "Optional configuration field is missing, defaults are used:"
    protected val warningSuffix = optionalWarningPath

    fun validate(json: String?): Boolean {
        val jsonObject: JsonObject? = try {
            // Null text, or text that parses to an array or a primitive, gives null here. For
            // example, "[]" parses but is refused below.
            json?.let { JsonParser.parseString(it) }?.takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: JsonParseException) {
            null
        }
        if (jsonObject == null) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.SDK_LIB, "The configuration is not a JSON object.")
            return false
        }
        // The || short-circuits: when a required field is missing, the value checks do not run,
        // and only that first reason is logged.
        if (requiredFieldsMissing(jsonObject) || containsInappropriateValues(jsonObject)) {
            return false
        }
        warnOnOptionalFields(jsonObject)
        warnOnDeprecatedFields(jsonObject)
        return true
    }

    /**
     * The core needs at least one module's section: Predictive "measures", "surveyManagement" or
     * "rulesEngine".
     */
    protected open fun requiredFieldsMissing(jsonObject: JsonObject): Boolean {
        // Any single section is enough. For example, {"rulesEngine": {}} passes, while {"appName":
        // "x"} fails.
        val missing = MODULE_SECTIONS.none { jsonObject.has(it) }
        if (missing) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.SDK_LIB,
                "SDK will not start. $requiredErrorPath ${MODULE_SECTIONS.joinToString(" or ")}")
        }
        return missing
    }

    /**
     * A notificationType, when given, must name a notification type.
     */
    protected open fun containsInappropriateValues(jsonObject: JsonObject): Boolean {
        // An absent, null or non-primitive notificationType passes unchecked. A present one must
        // match a NotificationType name exactly, case included.
        val type = jsonObject.get("notificationType")?.takeIf { it.isJsonPrimitive }?.asString ?: return false
        val known = IConfiguration.NotificationType.values().any { it.name == type }
        if (!known) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.SDK_LIB,
                "SDK will not start. Unknown notificationType \"$type\". $configPath notificationType")
        }
        return !known
    }

    /**
     * Returns whether a warning was logged.
     */
    protected open fun warnOnOptionalFields(jsonObject: JsonObject): Boolean {
        return false
    }

    protected open fun warnOnDeprecatedFields(jsonObject: JsonObject) {
    }

    /**
     * Logs the message and the field's name and returns true when the field is absent.
     */
    protected fun rejectValueIfNull(jsonObject: JsonObject?, field: String, message: String): Boolean {
        // A true result means reject, the same sense as requiredFieldsMissing.
        return JsonValidator.reportFieldAbsent(jsonObject, field, "$message $field")
    }

    /**
     * Logs the message and the field's name and returns true when the field holds the value.
     */
    protected fun rejectValueIfEquals(jsonObject: JsonObject?, field: String, value: String, message: String): Boolean {
        return JsonValidator.checkStringEquals(jsonObject, field, value, "$message $field")
    }

    private companion object {
        val MODULE_SECTIONS = listOf("measures", "surveyManagement", "rulesEngine")
    }
}
