/* Stand-in for React Native's com.facebook.react.modules.systeminfo.ReactNativeVersion (not available here): only the members this SDK reads. */
package com.facebook.react.modules.systeminfo;

import java.util.HashMap;
import java.util.Map;

/** The React Native version as parts: 0.72.0 with no prerelease. The map is mutable so tests can set other parts. */
public final class ReactNativeVersion {
    public static final Map<String, Object> VERSION = new HashMap<>();

    static {
        VERSION.put("major", 0);
        VERSION.put("minor", 72);
        VERSION.put("patch", 0);
        VERSION.put("prerelease", null);
    }

    private ReactNativeVersion() {
    }
}
