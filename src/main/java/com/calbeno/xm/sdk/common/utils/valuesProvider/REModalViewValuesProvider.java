/*
 * Adds settable overrides for the attribution, thank-you, reach-out and close-window texts, plus a
 * settable auto-close delay. The string getters return their field when non-null and otherwise the
 * inherited resource lookup.
 */
package com.calbeno.xm.sdk.common.utils.valuesProvider;

import android.app.Application;

public class REModalViewValuesProvider extends DefaultValuesProvider
{
    public String attributionTextOverride;
    public String thankYouTextOverride;
    public String reachOutTextOverride;
    public String closeThisWindowTextOverride;
    /**
     * Java runs this initializer after the super constructor, and super. calls
     * DefaultValuesProvider's version rather than this class's getter, so the field starts at
     * Values.DEFAULT_AUTOCLOSE_DELAY_SECONDS.
     */
    public Integer autoCloseDelay = super.getAutoCloseDelay();

    public REModalViewValuesProvider(Application application)
    {
        super(application);
    }

    @Override
    public String getAttributionText() {
        if (this.attributionTextOverride != null) {
            return this.attributionTextOverride;
        } else {
            return super.getAttributionText();
        }
    }

    @Override
    public Integer getAutoCloseDelay() {
        // Unlike the string getters there is no fallback: if a caller sets autoCloseDelay to null,
        // null is returned.
        return this.autoCloseDelay;
    }

    @Override
    public String getThankYouText() {
        if (this.thankYouTextOverride != null) {
            return this.thankYouTextOverride;
        } else {
            return super.getThankYouText();
        }
    }

    @Override
    public String getReachOutText() {
        if (this.reachOutTextOverride != null) {
            return this.reachOutTextOverride;
        } else {
            return super.getReachOutText();
        }
    }

    @Override
    public String getCloseThisWindowText() {
        if (this.closeThisWindowTextOverride != null) {
            return this.closeThisWindowTextOverride;
        } else {
            return super.getCloseThisWindowText();
        }
    }

}
