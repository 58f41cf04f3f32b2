package com.calbeno.xm.sdk.rulesEngine.properties

/**
 * Base class for all property-related exceptions.
 */
sealed class PropertyException(message: String) : Exception(message) {

    /**
     * Thrown when a property is set with a configuration that does not match the original definition.
     *
     * @property key The name of the property with a configuration mismatch.
     * @property expectedMultiple Whether the property originally supported multiple values.
     * @property expectedTransmit Whether the property was originally marked to transmit.
     */
    data class ConfigurationMismatch(
        val key: String,
        val expectedMultiple: Boolean,
        val expectedTransmit: Boolean
    ) : PropertyException("Configuration mismatch for key '$key': expected multiple=$expectedMultiple, transmit=$expectedTransmit")

    /**
     * Thrown when a property cannot be incremented.
     *
     * @property key The name of the property that cannot be incremented.
     * @property reason A human-readable explanation of why the increment failed.
     */
    data class InvalidIncrementTarget(
        val key: String,
        val reason: String
    ) : PropertyException("Cannot increment property '$key': $reason")
}
