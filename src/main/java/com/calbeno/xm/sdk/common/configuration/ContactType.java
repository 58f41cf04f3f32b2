/*
 * Gson reads these by constant name, so JSON must spell them exactly, for example "Email".
 */
package com.calbeno.xm.sdk.common.configuration;

/**
 * The ways a respondent can be contacted about a survey. Util.getContactTypeForString tries the
 * types in this order, skipping Unknown, and gives Unknown when none fits.
 */
public enum ContactType {
    Email,
    PhoneNumber,
    Unknown
}
