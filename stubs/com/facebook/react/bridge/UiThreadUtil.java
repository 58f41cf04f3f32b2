/* Stand-in for React Native's com.facebook.react.bridge.UiThreadUtil (not available here): only the members this SDK calls. */
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

/** Main-thread helpers. */
public final class UiThreadUtil {
    private UiThreadUtil() {
    }

    /** Always posts to the main Looper, even when already on the main thread. */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
