/*
 * Constants naming what made an event fire, each paired with a string that value() returns and
 * that here matches the constant's name exactly; getEntries exposes all constants as a fixed list.
 */
package com.calbeno.xm.sdk.common.storyEngine.enums;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EventTrigger {
    CriteriaMet("CriteriaMet"),
    ManualShowInvite("ManualShowInvite"),
    ManualShowSurvey("ManualShowSurvey"),
    Undefined("Undefined");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String value;

    public final String value() {
        return this.value;
    }

    EventTrigger(String s) {
        this.value = s;
    }

    public static EnumEntries<EventTrigger> getEntries() {
        return ENTRIES;
    }
}
