/*
 * Builds the React Native version string from the library's version map. For example, major 0,
 * minor 72 and patch 4 give "0.72.4", and a non-null prerelease is appended after another dot.
 */
package com.calbeno.xm.react;

import com.facebook.react.modules.systeminfo.ReactNativeVersion;

public class ReactNativeVersionBridge {
    public static String getReactNativeVersion() {
        Object majorVersion = ReactNativeVersion.VERSION.get("major");
        Object minorVersion = ReactNativeVersion.VERSION.get("minor");
        Object patchVersion = ReactNativeVersion.VERSION.get("patch");

        String version = majorVersion + "." + minorVersion + "." + patchVersion;

        if (ReactNativeVersion.VERSION.get("prerelease") != null) {
            version += "." + ReactNativeVersion.VERSION.get("prerelease");
        }

        return version;
    }
}
