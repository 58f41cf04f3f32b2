/*
 * Base for helpers that fill a shared FeatureEvent with feature statuses. A subclass decides in
 * logFeaturesIfNecessary which features to record, and the typed logFeature overloads forward each
 * value into the event given to the constructor.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging;

import android.app.Application;

import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.FeatureEvent;

public abstract class AbstractFeatureLoggingHelper
{
    protected FeatureEvent featureEvent;

    public AbstractFeatureLoggingHelper(FeatureEvent featureEvent)
    {
        // The reference is kept as given, so statuses land in the caller's event object.
        this.featureEvent = featureEvent;
    }

    public abstract void logFeaturesIfNecessary(Application context, IConfiguration configuration);

    protected void logFeature(FeatureEvent.FeatureType featureEnum, Boolean featureValue)
    {
        featureEvent.addFeatureStatus(featureEnum, featureValue);
    }

    protected void logFeature(FeatureEvent.FeatureType featureEnum, String featureValue)
    {
        featureEvent.addFeatureStatus(featureEnum, featureValue);
    }

    protected void logFeature(FeatureEvent.FeatureType featureEnum, Integer featureValue)
    {
        featureEvent.addFeatureStatus(featureEnum, featureValue);
    }
}
