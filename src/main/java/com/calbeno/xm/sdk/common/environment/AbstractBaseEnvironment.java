/*
 * Base for per-environment settings: subclasses fill the items map with values keyed by
 * EnvItemTypes, and getTypedItem reads them back after checking the requested class against the
 * one each key declares. Subclasses also report their EnvTypes, prefix and region, which
 * Environment reads to describe the active set.
 */
package com.calbeno.xm.sdk.common.environment;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractBaseEnvironment {

    /**
     * Package-private defaults available to subclasses in this package.
     */
    static final String DEFAULT_PROTOCOL = "https";
    static final String DEFAULT_CONTENT_TYPE = "text/plain";
    static final Integer DEFAULT_JSON_VERSION = 1;
    static final Float DEFAULT_STORAGE_LIMIT = 80.0F;

    /**
     * Starts empty; a key that was never put here reads back as null rather than throwing.
     */
    Map<EnvItemTypes, Object> items = new HashMap<>();

    <T> T getTypedItem(EnvItemTypes key, Class<T> classType) throws IllegalArgumentException {
        // The requested class must be exactly the key's declared class: for
        // CALBENO_SDK_DBA_JSON_VERSION, Integer.class returns the stored Integer, while Long.class
        // or Number.class throws IllegalArgumentException even when no value is stored.
        if (key.getClassType() == classType) {
            if (items.get(key) != null){
                return classType.cast(items.get(key));
            }
        } else {
            throw new IllegalArgumentException("Incorrect object class type.");
        }
        return null;
    }

    public enum EnvItemTypes {
        CALBENO_SDK_VERSION(String.class),
        CALBENO_SDK_ENV(String.class),
        CALBENO_SDK_IS_DEV_BUILD(Boolean.class),
        CALBENO_SDK_IS_RELEASE_BUILD(Boolean.class),
        CALBENO_EVENT_LOGGING_URL(String.class),
        CALBENO_DB_OVERFLOW_LIMIT(Long.class),
        CALBENO_SHOULD_ENABLE_GZIP(Boolean.class),
        CALBENO_MPATHY_SITE_ID(Integer.class),
        CALBENO_SDK_PREDICTIVE_CONTACT_SERVICE(String.class),
        CALBENO_SDK_PREDICTIVE_SURVEY_URL_BASE(String.class),
        CALBENO_SDK_PREDICTIVE_SURVEY_URL_BASE_MODERN(String.class),
        CALBENO_SDK_DBA_BLACKLIST_ENABLED(Boolean.class),
        CALBENO_SDK_DBA_SERVICE_PROTOCOL(String.class),
        CALBENO_SDK_DBA_BASE_URL(String.class),
        CALBENO_SDK_DBA_JSON_VERSION(Integer.class),
        CALBENO_SDK_DBA_STORAGE_LIMIT(Float.class),
        CALBENO_SDK_DBA_FREE_SPACE_LIMIT(Float.class),
        CALBENO_SDK_DBA_EVENT_CONTENT_TYPE(String.class),
        CALBENO_HOOVER_SOCKET_ENDPOINT(String.class),
        CALBENO_HOOVER_VIDEO_UPLOAD_URL(String.class),
        CALBENO_DIAGNOSTIC_LOGGING_URL(String.class),
        CALBENO_HOOVER_SESSION_TIMEOUT_IN_MINUTES(Integer.class),
        CALBENO_SDK_DIGITAL_SERVICE_URL_BASE(String.class),
        CALBENO_SDK_DIGITAL_SURVEY_URL_BASE(String.class),
        CALBENO_SDK_FCP_URL(String.class),
        CALBENO_SDK_CONFIGURATOR_URL(String.class);

        /**
         * Compared with == against the requested class, so a superclass or the primitive int.class
         * never matches Integer.class.
         */
        private Class classType;

        EnvItemTypes(Class classType) {
            this.classType = classType;
        }

        public Class getClassType() {
            return this.classType;
        }
    }

    public abstract Environment.EnvTypes getEnvType();

    public abstract String getPrefix();

    public abstract String getRegion();
}
