/*
 * Copies the SDK's current CPP map into a React Native WritableMap so it can resolve a JavaScript
 * promise. Each key and value is carried over unchanged, and a null map gives an empty result.
 */
package com.calbeno.xm.react;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.calbeno.xm.sdk.Core;

import java.util.Iterator;
import java.util.Map;

public class CppBridge {
    public static WritableMap getAllCPPs() {
        Map<String, String> allCPPs = Core.getAllCPPs();
        WritableMap result = new WritableNativeMap();

        if (allCPPs != null) {
            Iterator<Map.Entry<String, String>> iterator = allCPPs.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> pair = iterator.next();
                result.putString(pair.getKey(), pair.getValue());
            }
        }

        return result;
    }
}
