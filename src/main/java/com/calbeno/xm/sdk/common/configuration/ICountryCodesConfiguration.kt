/*
 * Kotlin read-only properties; Java callers reach them as getDefaultCountry() and
 * getCountryCodes().
 */
package com.calbeno.xm.sdk.common.configuration

/**
 * The country dialling codes a contact invite offers, and the one selected first.
 */
interface ICountryCodesConfiguration {
    val defaultCountry: CountryCode
    val countryCodes: List<CountryCode>
}
