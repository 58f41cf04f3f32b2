/*
 * Keeps one PropertyRecord per key and locks each key's type, multiplicity and transmit flags to
 * its first set. Later multiple writes append to the record, while single writes swap in a new
 * record. increment rewrites a single Int in place.
 */
package com.calbeno.xm.sdk.rulesEngine.properties

import kotlin.reflect.KClass

internal class PropertyStore {

    private val properties = mutableMapOf<String, PropertyRecord>()
    fun getProperties() = properties

    fun clear() {
        properties.clear()
    }

    @Throws(PropertyException.ConfigurationMismatch::class)
    fun set(key: String, value: Any, multiple: Boolean, transmit: Boolean, typeClass: KClass<*>) {
        val record = properties[key]
        if (record != null) {
            // The type and flags are fixed by the first set, so a differing later call throws with
            // the stored flags.
            if (record.getType() != typeClass || !record.matches(multiple, transmit)) {
                throw PropertyException.ConfigurationMismatch(key, record.isMultiple(), record.isTransmit())
            }
            // Multiple keys accumulate: setting 'a' then 'b' makes getValue() return [a, b].
            if (multiple) {
                record.addValue(value)
                return
            }
        }
        properties[key] = PropertyRecord(key, value, multiple, transmit, typeClass)
    }

    fun get(key: String, typeClass: KClass<*>): Any? {
        return properties[key]?.getValue()
    }

    fun remove(key: String) {
        properties.remove(key)
    }

    @Throws(PropertyException.InvalidIncrementTarget::class)
    fun increment(key: String, by: Int) {
        val record = properties[key]
            ?: throw PropertyException.InvalidIncrementTarget(key, "Property is not of type Int.")

        // A single Int 5 with by = 3 becomes 8, and Int addition wraps on overflow.
        when (val storage = record.getStorage()) {
            is PropertyValue.Single -> record.replaceValue((storage.value as? Int
                ?: throw PropertyException.InvalidIncrementTarget(key, "Property is not of type Int.")) + by)
            is PropertyValue.Multiple -> throw PropertyException.InvalidIncrementTarget(
                key,
                "Cannot increment a multiple-value property."
            )
        }
    }
}
