package com.calbeno.xm.sdk.rulesEngine.properties

/**
 * Represents a property value that can be either a single value or multiple values.
 * This sealed class is used by [PropertyRecord] to handle both single and multiple property values.
 */
sealed class PropertyValue {
    /**
     * Represents a single property value.
     *
     * @property value The single property value.
     */
    data class Single(val value: Any) : PropertyValue() {
        override fun asString(): String = value.toString()
    }

    /**
     * Represents multiple property values.
     *
     * @property values The list of property values.
     */
    data class Multiple(val values: MutableList<Any>) : PropertyValue() {
        /**
         * Values are joined with commas and no spaces: ["a", "b"] gives "a,b", and an empty list
         * gives "".
         */
        override fun asString(): String = values.joinToString(",") { it.toString() }
    }

    /**
     * This is the form used for transmitted values.
     */
    abstract fun asString(): String
}
