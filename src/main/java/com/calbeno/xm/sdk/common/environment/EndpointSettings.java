/*
 * Reloads the properties file on every fill call and writes each configured item into the map that
 * an environment constructor passes in. The SDK version item goes in first and is replaced if the
 * settings name that item. The base is resolved once per call and substituted into every value.
 */
package com.calbeno.xm.sdk.common.environment;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the environments' items from endpoints.properties, the settings file shipped beside this
 * class. A key "&lt;env&gt;.&lt;ITEM&gt;" sets an item for one environment, a bare "&lt;ITEM&gt;"
 * for all of them. "{base}" in a value stands for the file's "base" entry, or for the system
 * property calbeno.xm.endpoints.base when that is set (tests and the example point it at the
 * stand-in server). Values are read when the environments are built and kept as text, so only
 * String items are set here. An empty value leaves the item unset.
 */
final class EndpointSettings {
    private static final String BASE_PROPERTY = "calbeno.xm.endpoints.base";
    private static final String FILE_NAME = "endpoints.properties";
    private static final String BASE_KEY = "base";
    private static final String BASE_TOKEN = "{base}";

    private EndpointSettings() {
    }

    static void fill(Map<AbstractBaseEnvironment.EnvItemTypes, Object> items, String envKey) {
        Properties properties = load();
        // With neither source set, base is empty and "{base}" simply disappears from values.
        String base = System.getProperty(BASE_PROPERTY, properties.getProperty(BASE_KEY, ""));
        // Strips every trailing slash, so a base "x//" becomes "x" and "{base}/y" yields "x/y".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }

        items.put(AbstractBaseEnvironment.EnvItemTypes.CALBENO_SDK_VERSION, EnvironmentDefaults.getSdkVersion());

        for (AbstractBaseEnvironment.EnvItemTypes type : AbstractBaseEnvironment.EnvItemTypes.values()) {
            // An environment key wins over the bare one: for "qa", "qa.X" beats "X".
            String raw = properties.getProperty(envKey + "." + type.name(), properties.getProperty(type.name()));
            // A present but blank "qa.X" hides a filled bare "X", because getProperty returns it
            // instead of falling back.
            if (raw == null || raw.trim().isEmpty()) {
                continue;
            }
            items.put(type, raw.trim().replace(BASE_TOKEN, base));
        }
    }

    private static Properties load() {
        Properties properties = new Properties();
        // The relative name resolves against this class's own package.
        try (InputStream in = EndpointSettings.class.getResourceAsStream(FILE_NAME)) {
            if (in != null) {
                properties.load(in);
            } else {
                Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.SDK_COMMON, "Missing endpoint settings " + FILE_NAME);
            }
        } catch (IOException e) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.SDK_COMMON, "Could not read endpoint settings " + FILE_NAME, e);
        }
        // A missing or unreadable file gives an empty Properties, so only the SDK version item is
        // set.
        return properties;
    }
}
