/*
 * Validates the rules engine section of a Gson configuration object: it fails only when the
 * "rulesEngine" object is absent, warns about missing invite and survey values, and never reports
 * inappropriate or deprecated values.
 */
package com.calbeno.xm.sdk.rulesEngine.configuration

import com.google.gson.JsonObject
import com.calbeno.xm.sdk.common.configuration.BaseConfigurationValidator

internal class RulesEngineConfigurationValidator : BaseConfigurationValidator() {

    override fun requiredFieldsMissing(jsonObject: JsonObject): Boolean {
        return jsonObject.getAsJsonObject("rulesEngine") == null
    }

    public override fun warnOnOptionalFields(jsonObject: JsonObject): Boolean {
        val warningPrefix = "Rules engine module. $warningSuffix"
        // The infix or does not short-circuit, so both rejectValueIfNull calls always run even
        // when the first returns true.
        return rejectValueIfNull(jsonObject, "invite", warningPrefix) or
               rejectValueIfNull(jsonObject, "survey", warningPrefix)
    }

    override fun containsInappropriateValues(jsonObject: JsonObject): Boolean {
        return false
    }

    override fun warnOnDeprecatedFields(jsonObject: JsonObject) {
    }
}
