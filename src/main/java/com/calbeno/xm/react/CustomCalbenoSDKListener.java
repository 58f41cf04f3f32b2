/*
 * Receives the SDK's start callbacks and forwards each as a JavaScript device event named for its
 * outcome. Both successful-start callbacks first have the module add its cross-platform CPPs, so
 * they are set before JavaScript hears of the start. A failed start adds none.
 */
package com.calbeno.xm.react;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.calbeno.xm.sdk.Core;

public class CustomCalbenoSDKListener implements Core.CalbenoSDKListener {
    private static final String logTag = "ReactNativeCalbenoSDK";

    private final ReactContext reactContext;
    private final CalbenoXMSdkModule sdkModule;

    public CustomCalbenoSDKListener(ReactContext context, CalbenoXMSdkModule androidSDKModule) {
        this.reactContext = context;
        this.sdkModule = androidSDKModule;
    }

    @Override
    public void onSDKStarted() {
        sdkModule.addCrossPlatformCPPs();
        sendEvent("onStarted", null, null);
    }

    @Override
    public void onSDKStarted(Core.CalbenoError error, String message) {
        sdkModule.addCrossPlatformCPPs();
        sendEvent("onStartedWithError", message, error);
    }

    @Override
    public void onSDKFailedToStart(Core.CalbenoError error, String message) {
        sendEvent("onFailedToStartWithError", message, error);
    }

    /**
     * The payload always carries the event name; message and errorCode appear only when given, and
     * errorCode is the error's toString text. For example, onSDKStarted() emits onStarted with
     * just {event: "onStarted"}.
     */
    private void sendEvent(String event, String message, Core.CalbenoError error) {
        Log.d(logTag, "CalbenoSDKListener::" + event);

        if (reactContext != null) {
            WritableMap params = Arguments.createMap();

            params.putString("event", event);
            if (message != null) {
                params.putString("message", message);
            }

            if (error != null) {
                params.putString("errorCode", error.toString());
            }

            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(event, params);
        } else {
            Log.e(logTag, "No listeners to send" + event + " event");
        }
    }
}
