/*
 * Builds the country-code settings from a JSON element and falls back to the single United States
 * / Canada entry when the data is missing or unusable. The JSON constructor decodes the element
 * into PhoneCodeConfig. It adopts the list only if the list is non-empty and every entry has a
 * label and a code. It then picks as default the first entry whose code equals defaultPhoneCode,
 * or else the first list entry.
 */
package com.calbeno.xm.sdk.common.configuration

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags

internal class DefaultCountryCodesConfiguration : ICountryCodesConfiguration {

    constructor()
    constructor(json: JsonElement) {
        var phoneCodeConfig: PhoneCodeConfig? = null
        try {
            phoneCodeConfig = Gson().fromJson(json, PhoneCodeConfig::class.java)
        } catch (e: Exception) {
            Logging.log(Logging.LogLevel.WARN, LogTags.CONFIG, "Error decoding $json: $e")

        }
        (phoneCodeConfig?.phoneCodes).let {
            var phoneCodes = it?.ifEmpty {
                null
            }
            // only accept the list when every entry has a label and a code
            phoneCodes = phoneCodes?.takeIf { list ->
                list.all {
                    !it.label.isNullOrEmpty() && !it.code.isNullOrEmpty()
                }
            }
            if (phoneCodes != null)
                countryCodes = phoneCodes
            else Logging.log(Logging.LogLevel.INFO, LogTags.CONFIG, "[countryCodes] is empty or missing, initialising with default value")
        }
        phoneCodeConfig?.defaultPhoneCode.run {
            val defaultCode = this?.ifEmpty { null }
            val defaultCountry = defaultCode?.let { code ->
                countryCodes.firstOrNull {
                    it.code == code
                }
            }

            defaultCountry?.let {
                this@DefaultCountryCodesConfiguration.defaultCountry = it
            } ?: kotlin.run {
                Logging.log(
                    Logging.LogLevel.INFO,
                    LogTags.CONFIG,
                    "[defaultCountryCode] is empty, missing or [countryCodes] does not contains country with specified code, initialising with default value"
                )
                // countryCodes cannot be empty here, because it is either the fallback list or a
                // list checked as non-empty above, so first() always finds an entry.
                this@DefaultCountryCodesConfiguration.defaultCountry = countryCodes.first()
            }
        }
    }

    /**
     * These initializers run before the JSON constructor body, which may then overwrite them; the
     * no-argument constructor keeps them.
     */
    override var defaultCountry: CountryCode = CountryCode.getDefault()
    override var countryCodes: List<CountryCode> = arrayListOf(CountryCode.getDefault())


}
