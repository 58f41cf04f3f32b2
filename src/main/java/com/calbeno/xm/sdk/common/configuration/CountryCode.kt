/*
 * Holds a country's label and dialling code as filled in by Gson, and derives a display string and
 * a "+"-prefixed code from them. Both getters recompute from the current fields on each read, so
 * changes to label or code show up at once. A shared United States / Canada entry with code "1" is
 * the fallback default.
 */
package com.calbeno.xm.sdk.common.configuration

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Class to represent the country code configuration from backend services.
 */
class CountryCode() : Serializable {

    @SerializedName("label")
    var label: String? = null

    @SerializedName("code")
    var code: String? = null

    constructor(label: String, code: String) : this() {
        this.label = label
        this.code = code
    }

    val description: String
       get() = this.label + " ("+ this.normalizedCode + ")"

    val normalizedCode: String?
        get() = normalize( this.code)

    private fun hasInternationalPrefix(code: String): Boolean {
        val internationalPrefixes = arrayOf("+", "00", "011", "010")
        return internationalPrefixes.any { code.startsWith(it) }
    }

    private fun containsPlus(code: String?): Boolean{
        return code?.contains("+") ?: false
    }

    // Turns the code into "+<digits>" form, replacing a leading international dialling prefix with "+"
    private fun normalize(code: String?): String?{
        var  normalizedCode: String? = null
        if (code == null)
            return normalizedCode
        if (!hasInternationalPrefix(code))
            // A code with no recognised prefix gets a plus added, so "44" becomes "+44".
            normalizedCode = "+${code}"
        else if(containsPlus(code))
            // A code starting with "+" is kept as it is; one starting with 00, 011 or 010 goes to
            // the regex below, so "0044" becomes "+44".
            normalizedCode = code
        else
            normalizedCode = code.replace(Regex("^00|^011|^010"), "+")
        return normalizedCode
    }

    companion object {
        private val UNITED_STATES = CountryCode("United States / Canada", "1")

        fun getDefault(): CountryCode {
            return UNITED_STATES
        }
    }
}
