/*
 * Names the string comparisons a step can use. Each one can be read by Gson through its annotation
 * and by hand through fromValue.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.annotations.SerializedName

/**
 * Comparison type for evaluating string values. Equal and NotEqual share "is" and "isNot" with
 * Comparison; value repeats each serialized name so that fromValue accepts the same strings Gson
 * does.
 */
enum class StringComparisonType(val value: String) {
    @SerializedName("is")
    Equal("is"),

    @SerializedName("isNot")
    NotEqual("isNot"),

    @SerializedName("contains")
    Contains("contains"),

    @SerializedName("containsNot")
    ContainsNot("containsNot"),

    @SerializedName("startsWith")
    StartsWith("startsWith"),

    @SerializedName("endsWith")
    EndsWith("endsWith"),

    @SerializedName("regexp")
    Regexp("regexp"),

    @SerializedName("regexpNot")
    RegexpNot("regexpNot");

    /**
     * fromValue walks values() in declaration order and returns the first match: "contains" gives
     * Contains, while "Contains" gives null.
     */
    companion object {
        /**
         * Returns null for an unknown raw value; matching is exact and case-sensitive.
         */
        fun fromValue(rawValue: String): StringComparisonType? = values().find { it.value == rawValue }
    }
}
