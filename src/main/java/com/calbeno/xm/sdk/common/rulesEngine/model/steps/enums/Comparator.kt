/*
 * Turns a rule's operator string into a typed comparator and evaluates it against two operands.
 * Gson reaches ComparatorDeserializer through the JsonAdapter annotation, which wraps the first
 * operator table that recognises the string, and each subtype then offers a method taking operands
 * of its own kind.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps.enums

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.annotations.JsonAdapter
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.Comparison
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.StringComparisonType
import java.lang.reflect.Type
import java.util.regex.Pattern

@JsonAdapter(Comparator.ComparatorDeserializer::class)
sealed class Comparator {
    data class NumberComparator(val type: Comparison) : Comparator() {
        /**
         * Each Comparison case maps to the matching Int operator; for example, Greater with 5 and
         * 3 gives true.
         */
        fun compare(lhs: Int, rhs: Int): Boolean {
            return when (type) {
                Comparison.GreaterEqual -> lhs >= rhs
                Comparison.Greater -> lhs > rhs
                Comparison.LessEqual -> lhs <= rhs
                Comparison.Less -> lhs < rhs
                Comparison.Equal -> lhs == rhs
                Comparison.NotEqual -> lhs != rhs
            }
        }
    }

    data class StringComparator(val type: StringComparisonType) : Comparator() {
        /**
         * Matching is case-sensitive, and Contains with "abc" and "" gives true because every
         * string contains the empty string.
         */
        fun matches(lhs: String, rhs: String): Boolean {
            return when (type) {
                StringComparisonType.Contains -> lhs.contains(rhs)
                StringComparisonType.ContainsNot -> !lhs.contains(rhs)
                StringComparisonType.StartsWith -> lhs.startsWith(rhs)
                StringComparisonType.EndsWith -> lhs.endsWith(rhs)
                // find succeeds on a match anywhere in lhs, so pattern "b" matches "abc"; an
                // invalid pattern yields false here.
                StringComparisonType.Regexp -> try {
                    Pattern.compile(rhs).matcher(lhs).find()
                } catch (e: Exception) {
                    false
                }
                // The catch returns true, which keeps this case the exact inverse of Regexp even
                // for an invalid pattern.
                StringComparisonType.RegexpNot -> try {
                    !Pattern.compile(rhs).matcher(lhs).find()
                } catch (e: Exception) {
                    true
                }
                StringComparisonType.Equal -> lhs == rhs
                StringComparisonType.NotEqual -> lhs != rhs
            }
        }
    }

    /**
     * Returns true if any element of the [expected] list is in [actual] (Contains), or if none is (NotContains).
     */
    data class ArrayComparator(val type: ArrayComparisonType) : Comparator() {
        /**
         * A single value is wrapped as a one-element list, so actual 3 with expected [1, 3] gives
         * true under Contains.
         */
        fun <T : Any> matchesAny(actual: T, expected: List<T>): Boolean =
            matchesAny<T>(listOf(actual), expected)

        fun <T> matchesAny(actual: Array<T>, expected: List<T>): Boolean =
            matchesAny(actual.toList(), expected)

        fun <T> matchesAny(actual: List<T>, expected: List<T>): Boolean {
            // An empty expected list makes contains false, so Contains yields false and
            // NotContains true whatever actual holds.
            val contains = expected.any { actual.contains(it) }
            return when (type) {
                ArrayComparisonType.Contains -> contains
                ArrayComparisonType.NotContains -> !contains
            }
        }
    }

    /**
     * Returns true if the [lhs] value is (Equal) or is not (NotEqual) the [rhs] boolean
     */
    data class BooleanComparator(val type: BooleanComparisonType) : Comparator() {
        fun compare(lhs: Boolean, rhs: Boolean): Boolean =
            when (type) {
                BooleanComparisonType.Equal -> lhs == rhs
                BooleanComparisonType.NotEqual -> lhs != rhs
            }
    }

    class ComparatorDeserializer : JsonDeserializer<Comparator> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Comparator {
            // The operator arrives as a plain JSON string; a non-primitive element makes asString
            // throw before any lookup.
            val jsonValue = json.asString

            // Tables are tried in this fixed order and the first match wins, so a string shared by
            // two enums would resolve to the earlier type.
            Comparison.fromValue(jsonValue)?.let {
                return NumberComparator(it)
            }

            StringComparisonType.fromValue(jsonValue)?.let {
                return StringComparator(it)
            }

            BooleanComparisonType.fromValue(jsonValue)?.let {
                return BooleanComparator(it)
            }

            ArrayComparisonType.fromValue(jsonValue)?.let {
                return ArrayComparator(it)
            }

            // An unrecognised operator fails the whole parse instead of falling back to a default
            // comparator.
            throw JsonParseException("Unknown comparator type: $jsonValue")
        }
    }
}
