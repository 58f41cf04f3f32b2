package com.calbeno.xm.sdk.rulesEngine.properties

import kotlin.reflect.KClass

/**
 * A mutable container for a key-value property that can store either a single or multiple values.
 *
 * The [PropertyRecord] maintains metadata such as whether the value is multiple, transmitted,
 * and its original type, along with mutable value storage represented as a [PropertyValue].
 *
 * @property key The identifier for the property.
 * @property initialValue The initial value to store in the property.
 * @property multiple Whether the property supports multiple values.
 * @property transmit Whether the property should be sent to external systems.
 * @property typeClass The expected runtime type of the property.
 */
internal class PropertyRecord(
    private val key: String,
    initialValue: Any,
    private val multiple: Boolean,
    private val transmit: Boolean,
    private val typeClass: KClass<*>
) {

    /**
     * The type is fixed at construction; PropertyStore compares it against later set calls for the
     * same key.
     */
    private val type = typeClass
    /**
     * A multiple record starts as a one-element list holding the initial value, so its storage is
     * a Multiple from the start.
     */
    private var storage: PropertyValue =
        if (isMultiple()) PropertyValue.Multiple(mutableListOf(initialValue))
        else PropertyValue.Single(initialValue)

    /**
     * Returns whether this property can store multiple values.
     */
    fun isMultiple() = multiple

    /**
     * Returns whether this property should be transmitted to external systems.
     */
    fun isTransmit() = transmit

    /**
     * Returns the expected type of this property.
     */
    fun getType() = type

    /**
     * Returns the underlying value storage.
     */
    fun getStorage() = storage

    /**
     * Returns the property's current value, or a copy of its values as a list if it is multiple.
     */
    fun getValue(): Any {
        // A multiple record returns a new list, so changing the result never alters the stored
        // values.
        return when (val current = getStorage()) {
            is PropertyValue.Single -> current.value
            is PropertyValue.Multiple -> current.values.toList()
        }
    }

    /**
     * Checks whether the given multiplicity and transmitted values match this property's metadata.
     *
     * @param multiple True if the property is expected to be multiple.
     * @param transmit True if the property should be transmitted.
     * @return True if both values match this property's configuration.
     */
    fun matches(multiple: Boolean, transmit: Boolean) = isMultiple() == multiple && isTransmit() == transmit

    /**
     * Replaces the value of a single-value property. Does nothing if the property is multiple.
     *
     * @param newValue The new value to assign.
     */
    fun replaceValue(newValue: Any) {
        // Multiple records ignore replacement; their list changes only through addValue.
        if (!isMultiple()) {
            storage = PropertyValue.Single(newValue)
        }
    }

    /**
     * Adds a new value to the property.
     *
     * If the storage already holds multiple values, the value is appended to the list.
     * If it holds a single value, a multiple property is upgraded to a list holding both values;
     * otherwise the single value is replaced.
     *
     * @param newValue The value to add.
     */
    fun addValue(newValue: Any) {
        // Appending to a Multiple changes the existing list in place, so a storage object got
        // earlier from getStorage also sees the new value.
        when (val current = storage) {
            is PropertyValue.Multiple -> current.values.add(newValue)
            is PropertyValue.Single -> storage =
                if (isMultiple()) PropertyValue.Multiple(
                    mutableListOf(
                        current.value,
                        newValue
                    )
                )
                else PropertyValue.Single(newValue)
        }
    }
}
