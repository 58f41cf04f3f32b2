/*
 * Holds the survey list and country codes that Gson fills from the survey management
 * configuration, and answers lookups by survey name. The default country is resolved on every
 * read: it is the entry whose code equals defaultCountryCode, or otherwise the first entry. Name
 * lookups scan surveys in order and return the first exact, case-sensitive match, or an empty
 * string when the name is blank or not found.
 */
package com.calbeno.xm.sdk.common.configuration

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.utils.Util
import java.io.Serializable

/**
 * Class used to represent the survey management configuration: surveys and country codes.
 *
 */
class SurveyManagementConfiguration : Serializable, ICountryCodesConfiguration {

    @SerializedName("defaultCountryCode")
    private var defaultCountryCode: String? = null

    @SerializedName("countryCodes")
    override val countryCodes: List<CountryCode> = arrayListOf(CountryCode.getDefault())

    @SerializedName("surveys")
    val surveys: List<MeasureConfigurationInternal> = ArrayList()

    @Suppress("unused")
    /**
     * Returns a list of names of all surveys available
     *
     * @return the allAvailableSurveyNames value
     */
    fun getAllAvailableSurveyNames(): List<String> {
        val names = ArrayList<String>()
        if (surveys.isNotEmpty())
            surveys.forEach {
                names.add(it.name)
            }
        return names
    }

    override val defaultCountry: CountryCode get() {
        defaultCountryCode.let { defaultCountryCode ->
            if (defaultCountryCode!= null && defaultCountryCode.isNotEmpty())
                // For example, defaultCountryCode "44" with no entry coded "44" gives the first
                // entry, the same result as a null or empty code.
                return countryCodes.firstOrNull() { it.code == defaultCountryCode } ?: countryCodes.first()
        }
        return countryCodes.first()
    }

    @Suppress("unused")
    /**
     * Returns an ID for a survey based on a survey name
     *
     * @param name the name of the survey
     * @return the matching surveyID if it exists, an empty string if not.
     */
    fun getSurveyIdForName(name: String): String {

        // always find match by name when have one
        if (!Util.isBlank(name)) {
            for (survey in surveys) {
                if (name == survey.name)
                    // The survey yields its localized or default ID, and later surveys with the
                    // same name are never reached.
                    return survey.getLocalizedOrDefaultSurveyId()
            }
        }

        return ""
    }

    /**
     * Returns the URL of a survey based on a survey name
     *
     * @param name the name of the survey
     * @return the matching survey URL if it exists, an empty string if not.
     */
    fun getSurveyURLForName(name: String): String {

        // always find match by name when have one
        if (!Util.isBlank(name)) {
            for (survey in surveys) {
                if (name == survey.name)
                    return survey.url
            }
        }
        return ""
    }
}
