/* Stand-in for React Native's com.facebook.react.uimanager.UIManagerModule (not available here): only the members this SDK calls, plus a way to register views. */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

/** Resolves React view tags to the native views registered under them. */
public class UIManagerModule extends ReactContextBaseJavaModule {
    private final Map<Integer, View> viewsByTag = new HashMap<>();

    public UIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "UIManager";
    }

    /** Registers a view under a tag, replacing any view already there. */
    public void addView(int tag, View view) {
        viewsByTag.put(tag, view);
    }

    /** The view registered under the tag, or null if there is none. */
    public View resolveView(int tag) {
        // A missing tag gives null here, while React Native's resolveView throws
        // IllegalViewOperationException and must run on the UI thread.
        return viewsByTag.get(tag);
    }
}
