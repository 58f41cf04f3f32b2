/*
 * Selects whether a launch comparison measures from the first launch or from the last launch.
 * value() gives the text form of each choice, firstLaunch or lastLaunch.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Represents a reference point for launch comparison.
 */
public enum LaunchReference {
    FirstLaunch("firstLaunch"),
    LastLaunch("lastLaunch");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String value;

    LaunchReference(String value) {
        this.value = value;
    }

    public final String value() {
        return value;
    }

    public static EnumEntries<LaunchReference> getEntries() {
        return ENTRIES;
    }
}
