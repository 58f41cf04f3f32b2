/*
 * Converts between the strings JavaScript uses for contact types and the SDK's ContactType enum,
 * in both directions. It also copies the SDK's contact details into a map keyed by those strings.
 */
package com.calbeno.xm.react;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.calbeno.xm.sdk.Predictive;
import com.calbeno.xm.sdk.common.configuration.ContactType;

import java.util.Iterator;
import java.util.Map;

public class ContactTypeBridge {
    private static final String PHONE = "phone";
    private static final String EMAIL = "email";
    private static final String UNKNOWN = "unknown";

    /**
     * Matching is exact and case-sensitive, so "Email" or "sms" both give Unknown. A null string
     * throws, because a String switch dereferences it.
     */
    public static ContactType getContactType(String contactType) {
        switch (contactType) {
            case EMAIL:
                return ContactType.Email;
            case PHONE:
                return ContactType.PhoneNumber;
            default:
                return ContactType.Unknown;
        }
    }

    public static String getContactTypeString(ContactType contactType) {
        switch (contactType) {
            case Email:
                return EMAIL;
            case PhoneNumber:
                return PHONE;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Each entry is keyed by getContactTypeString, so if several SDK types fall to unknown, later
     * entries overwrite earlier ones under that single key. A null map from the SDK yields an
     * empty map.
     */
    public static WritableMap getAllContactDetails() {
        Map<ContactType, String> allContactDetails = Predictive.getAllContactDetails();
        WritableMap result = new WritableNativeMap();

        if (allContactDetails != null) {
            Iterator<Map.Entry<ContactType, String>> iterator = allContactDetails.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<ContactType, String> pair = iterator.next();
                result.putString(getContactTypeString(pair.getKey()), pair.getValue());
            }
        }

        return result;
    }
}
