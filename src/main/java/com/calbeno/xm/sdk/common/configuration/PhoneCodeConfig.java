/*
 * Data holder for a list of CountryCode entries and a default phone code string, whose JSON names
 * are fixed by @SerializedName; both fields stay null until set, and the getter returns the stored
 * list itself.
 */
package com.calbeno.xm.sdk.common.configuration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public final class PhoneCodeConfig implements Serializable {
 
  @SerializedName("phoneCodes")
  private List<CountryCode> phoneCodes;
  @SerializedName("defaultPhoneCode")
  private String defaultPhoneCode;

  public final List<CountryCode> getPhoneCodes() {
    return this.phoneCodes;
  }

  public final String getDefaultPhoneCode() {
    return this.defaultPhoneCode;
  }

  public final void setPhoneCodes(final List<CountryCode> phoneCodes) {
    this.phoneCodes = phoneCodes;
  }

  public final void setDefaultPhoneCode(final String defaultPhoneCode) {
    this.defaultPhoneCode = defaultPhoneCode;
  }

}
