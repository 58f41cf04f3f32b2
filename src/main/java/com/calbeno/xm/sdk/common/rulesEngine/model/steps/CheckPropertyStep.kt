/*
 * Checks a named story property against an expected value from the rule config and returns whether
 * it matches. The Deserializer builds the step from JSON, reading the expected value before the
 * comparator because the kind of comparator depends on that value's type. run then reads the
 * property from the StoryContext and picks a comparison by the runtime type of the property
 * together with the PropertyValue and Comparator subtypes. A missing property yields false, while
 * a combination no branch accepts throws PropertyStepError.InvalidComparison.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.enums.BooleanComparisonType
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.enums.Comparator
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.enums.PropertyValue
import java.lang.reflect.Type

/**
 * Makes Gson build this type through Deserializer instead of by reflection, so the comparator can
 * be chosen from the parsed value.
 */
@JsonAdapter(CheckPropertyStep.Deserializer::class)
internal class CheckPropertyStep : BaseStep() {

  init {
    stepName = "checkProperty"
    failBehavior = FailBehavior.INSTANT
  }

  /**
   * name and value are filled in by Deserializer, and reading either before that throws
   * UninitializedPropertyAccessException.
   */
  lateinit var name: String
  lateinit var value: PropertyValue
  /**
   * A null comparator matches no branch in run and ends in InvalidComparison.
   */
  var comparator: Comparator? = null

  /**
   * Returns step execution result.
   */
  override suspend fun run(context: StoryContext): Boolean {

    Logging.devLog(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Step $stepName entered")

    // An absent property is an ordinary failed check, so it returns false rather than throwing.
    val propertyValue = context.getProperty(name)
    if (propertyValue == null) {
      Logging.devLog(
        logLevel = Logging.LogLevel.DEBUG,
        tag = LogTags.RULES_ENGINE,
        message = "Could not find property for name=$name"
      )
      return false
    }

    val expectedValue = value
    // The property is copied to a local because Kotlin cannot smart-cast a mutable class property,
    // and the when below casts it to each Comparator subtype.
    val comparator = this.comparator

    Logging.devLog(
      Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE,
      "The expected value is $expectedValue, property value is $propertyValue, comparator is $comparator"
    )

    // Each branch needs all three types to line up; for example the String "a" with
    // StringListValue ["a","b"] and an ArrayComparator skips the list branches and is handled by
    // the String-to-list branch further down.
    return when {
      //Primitive Types
      propertyValue is Int && expectedValue is PropertyValue.IntValue && comparator is Comparator.NumberComparator -> {
        comparator.compare(
          lhs = propertyValue,
          rhs = expectedValue.value
        )
      }
      propertyValue is String && expectedValue is PropertyValue.StringValue && comparator is Comparator.StringComparator ->
        comparator.matches(propertyValue, expectedValue.value)
      propertyValue is Boolean && expectedValue is PropertyValue.BooleanValue && comparator is Comparator.BooleanComparator ->
        comparator.compare(propertyValue, expectedValue.value)

      //List Types

      propertyValue is List<*> && propertyValue.all { it is String } &&
        expectedValue is PropertyValue.StringListValue && comparator is Comparator.ArrayComparator ->
        comparator.matchesAny<String>(
          propertyValue as List<String>,
          expectedValue.value
        )

      // all returns true on an empty list, so an empty property list passes every element check
      // and its branch is picked by the type of expectedValue alone; the cast to List<Int> rests
      // on this element check.
      propertyValue is List<*> && propertyValue.all { it is Int } &&
        expectedValue is PropertyValue.IntListValue && comparator is Comparator.ArrayComparator ->
        comparator.matchesAny<Int>(
          propertyValue as List<Int>,
          expectedValue.value
        )

      propertyValue is List<*> && propertyValue.all { it is Boolean } &&
        expectedValue is PropertyValue.BooleanListValue && comparator is Comparator.ArrayComparator ->
        comparator.matchesAny<Boolean>(
          propertyValue as List<Boolean>,
          expectedValue.value
        )

      //Primitive Type to List Type Mixup
      propertyValue is String && expectedValue is PropertyValue.StringListValue && comparator is Comparator.ArrayComparator ->
        comparator.matchesAny(
          propertyValue,
          expectedValue.value
        )

      // A single scalar property is matched against a list of expected values through the
      // single-element matchesAny overload.
      propertyValue is Int && expectedValue is PropertyValue.IntListValue && comparator is Comparator.ArrayComparator ->
        comparator.matchesAny(
          propertyValue,
          expectedValue.value
        )

      propertyValue is Boolean && expectedValue is PropertyValue.BooleanListValue && comparator is Comparator.ArrayComparator ->
        comparator.matchesAny(
          propertyValue,
          expectedValue.value
        )

      //Bad Config
      else -> {
        // Covers a null comparator and any type mismatch, such as an Int property with a
        // StringValue.
        Logging.devLog(
          Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE,
          "Invalid comparator (" + comparator.toString() + ") or type mismatch for property value (" + propertyValue.toString() + ") and expected value (" + expectedValue.toString() + ")"
        )
        throw PropertyStepError.InvalidComparison(propertyValue, expectedValue, comparator)
      }
    }
  }

  /**
   * Nothing to stop, since run keeps no state between calls.
   */
  override fun cancel() {
  }

  //region Deserializer
  class Deserializer : JsonDeserializer<CheckPropertyStep> {

    override fun deserialize(
      json: JsonElement,
      typeOfT: Type,
      context: JsonDeserializationContext
    ): CheckPropertyStep {
      // Throws if the step JSON is not an object, and a missing "name" key fails on asString.
      val jsonObject = json.asJsonObject

      return CheckPropertyStep().apply {
        name = jsonObject["name"].asString
        value = context.deserialize(jsonObject["value"], PropertyValue::class.java)
        // Has to come after value is set, since parseComparator branches on it.
        comparator = parseComparator(context, jsonObject, value)
      }
    }

    /**
     * With no "comparator" key the text defaults to "is"; "is" and "isNot" on a scalar value build
     * the matching comparator directly, for example "isNot" with an IntValue gives
     * NumberComparator(Comparison for "isNot"), while list values and every other string go to
     * Gson's Comparator deserialization.
     */
    fun parseComparator(
      context: JsonDeserializationContext,
      jsonObject: JsonObject,
      propertyValue: PropertyValue
    ): Comparator? =
      (jsonObject["comparator"]?.asString ?: DEFAULT_COMPARATOR).let { comparatorString ->
        when (comparatorString) {
          "is",
          "isNot" -> when (propertyValue) {
            is PropertyValue.IntValue -> {
              // This return leaves parseComparator itself, because let is inline, so text that is
              // not recognised gives a null comparator.
              val comparison = Comparison.fromValue(comparatorString) ?: return null
              Comparator.NumberComparator(comparison)
            }
            is PropertyValue.StringValue -> {
              val comparison = StringComparisonType.fromValue(comparatorString) ?: return null
              Comparator.StringComparator(comparison)
            }
            is PropertyValue.BooleanValue -> {
              val comparison = BooleanComparisonType.fromValue(comparatorString) ?: return null
              Comparator.BooleanComparator(comparison)
            }
            is PropertyValue.IntListValue,
            is PropertyValue.StringListValue,
            is PropertyValue.BooleanListValue -> context.deserialize(
              jsonObject["comparator"],
              Comparator::class.java
            )
          }
          else -> context.deserialize(jsonObject["comparator"], Comparator::class.java)
        }
      }
  }
  //endregion

  sealed class PropertyStepError : Exception() {
    /**
     * Thrown by run when no branch accepts the property, value and comparator together.
     */
    data class InvalidComparison(
      val property: Any?,
      val value: PropertyValue,
      val comparator: Comparator?
    ) : PropertyStepError() {
      override val message: String
        get() = "Invalid comparison for property: $property, value: $value, comparator: $comparator"
    }

    /**
     * Its message carries the raw comparator text.
     */
    data class InvalidComparator(
      val rawValue: String
    ) : PropertyStepError() {
      override val message: String
        get() = "Invalid comparator type: '$rawValue'."
    }
  }

  companion object {
    /**
     * Used when the step JSON has no "comparator" key.
     */
    private const val DEFAULT_COMPARATOR = "is"
  }
}
