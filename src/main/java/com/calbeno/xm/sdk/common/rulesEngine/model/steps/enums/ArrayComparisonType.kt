/*
 * Names the array membership operators "in" and "notIn"; fromValue matches the exact,
 * case-sensitive string and returns null otherwise.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps.enums

import com.google.gson.annotations.SerializedName

enum class ArrayComparisonType(val value: String) {
    @SerializedName("in")
    Contains("in"),
    @SerializedName("notIn")
    NotContains("notIn");
    companion object {
        fun fromValue(rawValue: String): ArrayComparisonType? = values().find { it.value == rawValue }
    }
}
