/* Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule (not available here): only the members this SDK calls. */
package com.facebook.react.bridge;

/** Base class for native modules that keep their ReactApplicationContext. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    @Override
    public abstract String getName();
}
