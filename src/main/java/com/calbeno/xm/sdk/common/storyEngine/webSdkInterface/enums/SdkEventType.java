/*
 * Kinds of SDK event, covering the invite and survey lifecycle, SDK readiness, custom parameters
 * and a catch-all Unknown, each with a value() string identical to its constant name.
 */
package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.enums;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SdkEventType {
    InviteShown("InviteShown"),
    InviteAccepted("InviteAccepted"),
    InviteDeclined("InviteDeclined"),
    SurveyShown("SurveyShown"),
    SurveyCompleted("SurveyCompleted"),
    SurveyAbandoned("SurveyAbandoned"),
    SDKReady("SDKReady"),
    CustomParameter("CustomParameter"),
    Unknown("Unknown");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String value;

    public final String value() {
        return this.value;
    }

    SdkEventType(String s) {
        this.value = s;
    }

    public static EnumEntries<SdkEventType> getEntries() {
        return ENTRIES;
    }
}
