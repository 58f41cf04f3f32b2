/*
 * Maps the operators "is" and "isNot" to boolean equality checks; fromValue returns null for any
 * other, case-sensitive, string.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps.enums

/**
 * Comparison type for evaluating boolean properties
 */
enum class BooleanComparisonType(val value: String) {
    Equal("is"),
    NotEqual("isNot");
    companion object {
        fun fromValue(rawValue: String): BooleanComparisonType? = values().find { it.value == rawValue }
    }
}
