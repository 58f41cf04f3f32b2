/* Stand-in for React Native's com.facebook.react.ReactPackage (not available here): only the members this SDK uses. */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** A bundle of native modules and view managers that a host app registers with React Native. */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    /**
     * Elements are untyped here; React Native returns List<ViewManager>.
     */
    List<?> createViewManagers(ReactApplicationContext reactContext);
}
