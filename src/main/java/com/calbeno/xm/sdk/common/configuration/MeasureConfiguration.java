/*
 * Thin wrapper that hides MeasureConfigurationInternal and exposes only the survey id.
 */
package com.calbeno.xm.sdk.common.configuration;

/**
 * The read-only view of a measure that invite listeners receive.
 */
public class MeasureConfiguration {
    private final MeasureConfigurationInternal measure;

    public MeasureConfiguration(MeasureConfigurationInternal measure) {
        this.measure = measure;
    }

    /**
     * The survey id for the device's locale, or the measure's default survey id.
     */
    public String getSurveyId() {
        // Delegates on every call and caches nothing; a null measure makes this throw
        // NullPointerException.
        return measure.getLocalizedOrDefaultSurveyId();
    }
}
