/*
 * Holds two string-to-string maps, values and overrides, both starting empty; the getters hand out
 * the live maps, so callers change the stored state directly, while the setters replace a map
 * outright.
 */
package com.calbeno.xm.sdk.common.configuration;

import java.util.HashMap;
import java.util.Map;

public class ConfigMaps {
    private Map<String, String> values;
    private Map<String, String> overrides;

    public ConfigMaps() {
        values = new HashMap<>();
        overrides = new HashMap<>();
    }

    public Map<String, String> getValues() {
        return values;
    }

    public Map<String, String> getOverrides() {
        return overrides;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }

    public void setOverrides(Map<String, String> overrides) {
        this.overrides = overrides;
    }
}
