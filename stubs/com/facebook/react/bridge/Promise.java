/* Stand-in for React Native's com.facebook.react.bridge.Promise (not available here): only the members this SDK calls. */
package com.facebook.react.bridge;

/** The result channel of an asynchronous @ReactMethod. The SDK only ever resolves. */
public interface Promise {
    void resolve(Object value);
}
