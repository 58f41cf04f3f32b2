/*
 * Registers the SDK with a React Native app as exactly one native module and no view managers.
 * Each call builds a new CalbenoXMSdkModule bound to the context it is given.
 */
package com.calbeno.xm.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The package a React Native app adds to its packages to register the SDK's module.
 */
public class CalbenoXMSdkPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is made on every call, and it is the list's first and only entry, which
        // ReactNativeExample relies on with get(0).
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new CalbenoXMSdkModule(reactContext));
        return modules;
    }

    @Override
    public List<?> createViewManagers(ReactApplicationContext reactContext) {
        // The package adds no views, so the list is always empty.
        return Collections.emptyList();
    }
}
