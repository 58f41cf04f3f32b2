/*
 * Enumerates the six threshold comparisons, each tied to the wire string used by Gson and by
 * lookup from a raw value.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.annotations.SerializedName

enum class Comparison(@get:JvmName("value") val value: String)
{
    @SerializedName("greater")
    Greater("greater"),

    @SerializedName("greaterEqual")
    GreaterEqual("greaterEqual"),

    @SerializedName("less")
    Less("less"),

    @SerializedName("lessEqual")
    LessEqual("lessEqual"),

    @SerializedName("is")
    Equal("is"),

    @SerializedName("isNot")
    NotEqual("isNot");

    companion object
    {
        // The match is exact and case-sensitive, so "Is" or "equal" returns null rather than an
        // entry.
        fun fromValue(rawValue: String): Comparison?
        {
            return entries.find { it.value == rawValue }
        }
    }
}
