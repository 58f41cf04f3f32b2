/* Stand-in for React Native's com.facebook.react.bridge.NativeModule (not available here): only the members this SDK uses. */
package com.facebook.react.bridge;

/** A Java module exposed to JS under a name. */
public interface NativeModule {
    String getName();
}
