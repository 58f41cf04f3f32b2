/*
 * Maps each transmitted property's key to its value as a comma-joined string.
 */
package com.calbeno.xm.sdk.rulesEngine.properties

internal fun PropertyStore.transmittedValues(): Map<String, String> =
    getProperties()
        .filterValues { it.isTransmit() }
        .mapValues { (_, record) -> record.getStorage().asString() }
