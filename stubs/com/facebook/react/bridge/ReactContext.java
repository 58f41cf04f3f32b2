/* Stand-in for React Native's com.facebook.react.bridge.ReactContext (not available here): only the members this SDK calls, plus a way to register native modules. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An Android context that also holds the JS modules and the registered native modules. */
public class ReactContext extends ContextWrapper {
    /**
     * Modules live in these in-memory collections here, while React Native's ReactContext looks
     * them up through its running bridge instance.
     */
    private final Map<Class<?>, Object> jsModules = new HashMap<>();
    private final List<NativeModule> nativeModules = new ArrayList<>();

    public ReactContext(Context base) {
        super(base);
        jsModules.put(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                new DeviceEventManagerModule.RCTDeviceEventEmitter());
    }

    /** The JS module of that type, or null. Each context has its own RCTDeviceEventEmitter. */
    public <T> T getJSModule(Class<T> moduleInterface) {
        return moduleInterface.cast(jsModules.get(moduleInterface));
    }

    /** Registers a native module; getNativeModule finds it by its class or any supertype. */
    public void addNativeModule(NativeModule module) {
        nativeModules.add(module);
    }

    /** The first registered module that is an instance of the class, or null. */
    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : nativeModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }
}
