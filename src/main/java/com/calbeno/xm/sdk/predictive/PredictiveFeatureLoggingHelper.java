/*
 * Each call reports every feature from the configuration passed in, plus the system's notification
 * setting, through the logFeature calls inherited from AbstractFeatureLoggingHelper.
 */
package com.calbeno.xm.sdk.predictive;

import android.app.Application;

import androidx.core.app.NotificationManagerCompat;

import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.configuration.Invite;
import com.calbeno.xm.sdk.common.ingestionEventLogging.AbstractFeatureLoggingHelper;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.FeatureEvent;

/**
 * Records which Predictive features the configuration uses: the number of measures, the
 * notification type, whether the app may post notifications, and the invite's custom colour, logo
 * and header banner.
 */
public class PredictiveFeatureLoggingHelper extends AbstractFeatureLoggingHelper {

    public PredictiveFeatureLoggingHelper(FeatureEvent featureEvent) {
        super(featureEvent);
    }

    @Override
    public void logFeaturesIfNecessary(Application context, IConfiguration configuration) {
        // A null measure list is logged as 0, the same as an empty one.
        logFeature(FeatureEvent.FeatureType.MEASURE_COUNT,
                configuration.getMeasureConfigs() == null ? 0 : configuration.getMeasureConfigs().size());
        // Without a notification type no NOTIFICATION_TYPE entry is made; otherwise the name of
        // the enum constant is logged.
        if (configuration.getNotificationType() != null) {
            logFeature(FeatureEvent.FeatureType.NOTIFICATION_TYPE, configuration.getNotificationType().name());
        }
        // Read from the system on each call, so it reflects the user's current notification
        // setting for the app rather than anything in the configuration.
        logFeature(FeatureEvent.FeatureType.NOTIFICATION_PERMISSION,
                NotificationManagerCompat.from(context).areNotificationsEnabled());
        Invite invite = configuration.getInvite();
        // With no invite object all three flags are false.
        logFeature(FeatureEvent.FeatureType.CUSTOM_COLOR_PRESENT, invite != null && invite.getBaseColor() != null);
        logFeature(FeatureEvent.FeatureType.CUSTOM_LOGO_PRESENT, invite != null && invite.getLogo() != null);
        logFeature(FeatureEvent.FeatureType.CUSTOM_BANNER_PRESENT, invite != null && invite.getHeader() != null);
    }
}
