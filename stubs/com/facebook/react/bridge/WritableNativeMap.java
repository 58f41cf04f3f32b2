/* Stand-in for React Native's com.facebook.react.bridge.WritableNativeMap (not available here): a plain Java map instead of a native one. */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the entries in insertion order; putting an existing key replaces its value. */
public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> entries = new LinkedHashMap<>();

    @Override
    public void putString(String key, String value) {
        entries.put(key, value);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(entries);
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
