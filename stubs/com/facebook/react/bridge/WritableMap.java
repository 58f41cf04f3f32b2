/* Stand-in for React Native's com.facebook.react.bridge.WritableMap (not available here): only the members this SDK calls, plus toHashMap() for reading back. */
package com.facebook.react.bridge;

import java.util.HashMap;

/** A string-keyed map that can be sent to JS. */
public interface WritableMap {
    void putString(String key, String value);

    /** A copy of the current entries. */
    HashMap<String, Object> toHashMap();
}
