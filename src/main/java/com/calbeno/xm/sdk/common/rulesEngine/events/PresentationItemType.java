/*
 * Enumerates the kinds of item the rules engine can present, each with a lowercase label, so
 * CONTACT_INVITE carries "contact invite" with a space rather than its constant name.
 */
package com.calbeno.xm.sdk.common.rulesEngine.events;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Represents possible presentation item types.
 */
public enum PresentationItemType {
    INVITE("invite"),
    CONTACT_INVITE("contact invite"),
    SURVEY("survey"),
    MODAL_VIEW("modal view");

    /**
     * Built once from values() and handed out by getEntries for Kotlin callers.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String typeName;

    PresentationItemType(String typeName) {
        this.typeName = typeName;
    }

    public final String getTypeName() {
        return typeName;
    }

    public static EnumEntries<PresentationItemType> getEntries() {
        return ENTRIES;
    }
}
