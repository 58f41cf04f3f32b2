/*
 * Holds a rule's literal operand as one of six typed variants, chosen from the shape of the JSON.
 * Gson routes parsing through PropertyValueDeserializer, which sorts primitives by kind and
 * accepts an array only when every element shares one kind. Each variant's toString prints the raw
 * value or the list.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps.enums

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

@JsonAdapter(PropertyValue.PropertyValueDeserializer::class)
sealed class PropertyValue {
    data class StringValue(val value: String) : PropertyValue() {
        /**
         * The bare value is returned, so a StringValue prints without quotes.
         */
        override fun toString(): String = value
    }
    data class IntValue(val value: Int) : PropertyValue() {
        override fun toString(): String = value.toString()
    }
    data class BooleanValue(val value: Boolean) : PropertyValue() {
        override fun toString(): String = value.toString()
    }

    data class StringListValue(val value: List<String>) : PropertyValue() {
        override fun toString(): String = value.toString()
    }
    data class IntListValue(val value: List<Int>) : PropertyValue() {
        override fun toString(): String = value.toString()
    }
    data class BooleanListValue(val value: List<Boolean>) : PropertyValue() {
        override fun toString(): String = value.toString()
    }

    class PropertyValueDeserializer : JsonDeserializer<PropertyValue> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): PropertyValue {
            if (json.isJsonPrimitive) {
                val primitive = json.asJsonPrimitive

                when {
                    // Any JSON number, including a fractional one, is read through asInt and
                    // stored as an Int.
                    primitive.isNumber -> return PropertyValue.IntValue(primitive.asInt)
                    primitive.isString -> return PropertyValue.StringValue(primitive.asString)
                    primitive.isBoolean -> return PropertyValue.BooleanValue(primitive.asBoolean)
                }
            } else if (json.isJsonArray) {
                val arr = json.asJsonArray

                // An empty array passes all three checks and becomes an empty IntListValue, since
                // the Int check is tested first; a mixed array such as [1, "a"] passes none.
                val isIntArray = arr.all { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                val isStringArray = arr.all { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                val isBoolArray = arr.all { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }

                if (isIntArray) {
                    return PropertyValue.IntListValue(arr.map { it.asInt })
                }

                if (isStringArray) {
                    return PropertyValue.StringListValue(arr.map { it.asString })
                }

                if (isBoolArray) {
                    return PropertyValue.BooleanListValue(arr.map { it.asBoolean })
                }
            }

            // Objects, mixed or nested arrays, and arrays holding JSON null elements all end up
            // here.
            throw JsonParseException("Expected String, Int, [String], or [Int] for PropertyValue. Instead got: $json")
        }
    }
}
