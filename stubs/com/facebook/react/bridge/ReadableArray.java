/* Stand-in for React Native's com.facebook.react.bridge.ReadableArray (not available here): only the members this SDK calls. */
package com.facebook.react.bridge;

/** A read-only array received from JS. */
public interface ReadableArray {
    int size();

    String getString(int index);
}
