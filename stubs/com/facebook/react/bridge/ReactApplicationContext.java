/* Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext (not available here): only the members this SDK calls. */
package com.facebook.react.bridge;

import android.content.Context;

/** The ReactContext handed to native modules. */
public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context base) {
        super(base);
    }
}
