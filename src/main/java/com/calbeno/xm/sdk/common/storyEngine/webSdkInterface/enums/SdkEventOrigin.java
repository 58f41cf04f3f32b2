/*
 * Gson-serialisable labels for where an SDK event came from. Gson reads and writes the
 * @SerializedName strings, while value() returns the constructor string; for Undefined these
 * differ in case ("undefined" vs "Undefined").
 */
package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.enums;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SdkEventOrigin {
    @SerializedName("unifiedWebSDK")
    WebSdk("unifiedWebSDK"),
    @SerializedName("mobileSDK")
    MobSdk("mobileSDK"),
    @SerializedName("undefined")
    Undefined("Undefined");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String value;

    public final String value() {
        return this.value;
    }

    SdkEventOrigin(String s) {this.value = s;}

    public static EnumEntries<SdkEventOrigin> getEntries() {
        return ENTRIES;
    }
}
