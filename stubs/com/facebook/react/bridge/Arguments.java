/* Stand-in for React Native's com.facebook.react.bridge.Arguments (not available here): only the members this SDK calls. */
package com.facebook.react.bridge;

/** Factory for bridge payloads. */
public final class Arguments {
    private Arguments() {
    }

    /** A new, empty map. */
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
