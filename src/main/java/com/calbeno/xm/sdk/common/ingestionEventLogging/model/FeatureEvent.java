/*
 * An Event of type FEATURE that collects feature flags as properties. Each FeatureType carries the
 * inherited key it is stored under, and addFeatureStatus hands that key and the value to
 * addProperty.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging.model;

/**
 * fs_feature: which SDK features the app's configuration uses, one property per feature.
 */
public class FeatureEvent extends Event {

    /**
     * Each feature is reported under its key, so changing a key changes what is reported.
     */
    public enum FeatureType {
        MEASURE_COUNT(KEY_NUM_MEASURES),
        NOTIFICATION_TYPE(KEY_NOTIFICATION_TYPE),
        NOTIFICATION_PERMISSION(KEY_NOTIFICATION_PERMISSION),
        CUSTOM_COLOR_PRESENT(KEY_CUSTOM_COLOR_PRESENT),
        CUSTOM_LOGO_PRESENT(KEY_CUSTOM_LOGO_PRESENT),
        CUSTOM_BANNER_PRESENT(KEY_CUSTOM_BANNER_PRESENT);

        private final String key;

        FeatureType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public FeatureEvent() {
        // Every feature event shares this one type; features differ only by property key.
        super(EventType.FEATURE);
    }

    public void addFeatureStatus(FeatureType featureType, Object value) {
        addProperty(featureType.getKey(), value);
    }
}
