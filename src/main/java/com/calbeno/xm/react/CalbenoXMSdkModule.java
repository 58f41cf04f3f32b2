/*
 * Exposes the SDK's Core, Predictive and SurveyManagement calls to JavaScript as a React Native
 * native module. Most methods forward one to one, and getters resolve a Promise with the SDK's
 * value. The constructor registers a start listener and a default invite listener before any start
 * method can run, so start results and invite events reach JavaScript as device events. Contact
 * types cross the bridge as strings through ContactTypeBridge, and CPP and contact maps are copied
 * into WritableMaps. Web view sampling resolves a React tag to an Android WebView on the UI thread
 * before passing it to the SDK.
 */
package com.calbeno.xm.react;

import android.app.Application;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.Predictive;
import com.calbeno.xm.sdk.SurveyManagement;

import java.lang.reflect.Method;
import java.util.Objects;

@ReactModule(name = CalbenoXMSdkModule.MODULE_NAME)
public class CalbenoXMSdkModule extends ReactContextBaseJavaModule {
    /**
     * JavaScript uses this name to look up the module, and getName returns the same value.
     */
    public static final String MODULE_NAME = "CalbenoXM";
    private static final String logTag = "ReactNativeCalbenoSDK";

    /**
     * Reported as the crossPlatformSDKVersion CPP each time the SDK reports a start.
     */
    private final String version = "3.3.0";
    private final ReactApplicationContext reactContext;
    /**
     * Running count adjusted by addListener and removeListeners, which the JavaScript event
     * emitter calls as subscriptions are added or removed.
     */
    private int listenerCount = 0;

    public CalbenoXMSdkModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;

        // Set Default CalbenoSDKListener
        Core.setSDKListener(new CustomCalbenoSDKListener(reactContext, this));

        // Set Default InviteListener
        Predictive.setInviteListener(new CustomInviteListener(reactContext));
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void start() {
        // Each start variant casts the application context to Application, because the SDK start
        // calls take one. The outcome arrives later through the listener set in the constructor,
        // as onStarted, onStartedWithError or onFailedToStartWithError.
        Core.start((Application) reactContext.getApplicationContext());
    }

    @ReactMethod
    public void startWithConfigurationFile(String filename) {
        Core.startWithConfiguration((Application) reactContext.getApplicationContext(), filename);
    }

    @ReactMethod
    public void startWithConfigurationJson(String configuration) {
        Core.startWithConfigurationJSON((Application) reactContext.getApplicationContext(), configuration);
    }

    @ReactMethod
    public void startWithConfigurationUrl(String url) {
        Core.startWithConfigurationUrl((Application) reactContext.getApplicationContext(), url);
    }

    @ReactMethod
    public void startWithAppId(String appId, String appKey) {
        Core.startWithAppId((Application) reactContext.getApplicationContext(), appId, appKey);
    }

    @ReactMethod
    public void startWithSiteKey(String siteKey) {
        Core.startWithSiteKey((Application) reactContext.getApplicationContext(), siteKey);
    }

    /**
     * Not exposed to JavaScript; CustomCalbenoSDKListener calls it on every reported start, with
     * or without error, so these four CPPs are set again after each start.
     */
    public void addCrossPlatformCPPs() {
        Core.addCPPValue("crossPlatformName", "React Native Android");
        Core.addCPPValue("crossPlatformSDKVersion", version);
        Core.addCPPValue("crossPlatformOSVersion", Build.VERSION.RELEASE);
        Core.addCPPValue("crossPlatformVersion", ReactNativeVersionBridge.getReactNativeVersion());

        Log.d(logTag, "All CPPs (after adding cross platform CPPs): " + Core.getAllCPPs());
    }

    @ReactMethod
    public void resetState() {
        Core.resetState();
    }

    @ReactMethod
    public void checkEligibility() {
        Predictive.checkIfEligibleForSurvey();
    }

    @ReactMethod
    public void setCPP(String key, String value) {
        Core.addCPPValue(key, value);
    }

    @ReactMethod
    public void setCPPFromArray(String key, ReadableArray values) {
        // Copies the JavaScript array into a String array of the same length, so an empty array
        // reaches the SDK as a zero-length array.
        String[] valuesToBeSet = new String[values.size()];

        for (int i = 0; i < values.size(); i++) {
            valuesToBeSet[i] = values.getString(i);
        }

        Core.setCPPValueFromArray(key, valuesToBeSet);
    }

    @ReactMethod
    public void appendCPP(String key, String value) {
        Core.appendCPPValue(key, value);
    }

    @ReactMethod
    public void getCPP(String key, Promise promise) {
        // Resolves with whatever the SDK returns for the key, so JavaScript receives null when the
        // SDK returns null.
        promise.resolve(Core.getCPPValue(key));
    }

    @ReactMethod
    public void getAllCPPs(Promise promise) {
        // Resolves with a WritableMap built by CppBridge; when the SDK has no map, JavaScript gets
        // an empty object.
        promise.resolve(CppBridge.getAllCPPs());
    }

    @ReactMethod
    public void removeCPP(String key) {
        Core.removeCPPValue(key);
    }

    @ReactMethod
    public void incrementPageViews() {
        Predictive.incrementPageViews();
    }

    @ReactMethod
    public void incrementSignificantEvent(String significantEventKey) {
        Predictive.incrementSignificantEventCountWithKey(significantEventKey);
    }

    @ReactMethod
    public void setSignificantEventCount(String significantEventKey, int count) {
        Predictive.setSignificantEventCount(significantEventKey, count);
    }

    @ReactMethod
    public void resetSignificantEventCount(String significantEventKey) {
        Predictive.resetSignificantEventCount(significantEventKey);
    }

    @ReactMethod
    public void resetSignificantEvents() {
        Predictive.resetSignificantEvents();
    }

    @ReactMethod
    public void cancelPendingInvites() {
        Predictive.cancelPendingInvites();
    }

    @ReactMethod
    public void setDebugLogEnabled(boolean enabled) {
        Core.setDebugLogEnabled(enabled);
    }

    @ReactMethod
    public void isDebugLogEnabled(Promise promise) {
        promise.resolve(Core.isDebugLogEnabled());
    }

    @ReactMethod
    public void setEventLogEnabled(boolean enabled) {
        Core.setEventLogEnabled(enabled);
    }

    @ReactMethod
    public void getVersion(Promise promise) {
        promise.resolve(Core.getVersion());
    }

    @ReactMethod
    public void setConfigurationContainer(String container) {
        Core.setConfigurationContainer(container);
    }

    @ReactMethod
    public void getConfigurationContainer(Promise promise) {
        promise.resolve(Core.getConfigurationContainer());
    }

    @ReactMethod
    public void setDatacenter(String datacenter) {
        Core.setDatacenter(datacenter);
    }

    @ReactMethod
    public void getDatacenter(Promise promise) {
        promise.resolve(Core.getDatacenter());
    }

    /**
     * Disabling reinstalls the default CustomInviteListener through Predictive. Enabling picks a
     * SurveyManagement listener by the exact string CONTACT, EXIT_SURVEY or IN_SESSION. Any other
     * string leaves the current listener in place, and a null inviteType with enabled true throws
     * from the String switch.
     */
    @ReactMethod
    public void setCustomInviteEnabled(boolean enabled, String inviteType) {
        if (!enabled) {
            Predictive.setInviteListener(new CustomInviteListener(reactContext));
        } else {
            switch (inviteType) {
                case "CONTACT":
                    SurveyManagement.setInviteListener(new ReactContactInviteListener(reactContext));
                    break;
                case "EXIT_SURVEY":
                    SurveyManagement.setInviteListener(new ReactExitSurveyInviteListener(reactContext));
                    break;
                case "IN_SESSION":
                    SurveyManagement.setInviteListener(new ReactInSessionInviteListener(reactContext));
                    break;
            }
        }
    }

    @ReactMethod
    public void customInviteAccepted() {
        Predictive.customInviteAccepted();
    }

    @ReactMethod
    public void customInviteDeclined() {
        Predictive.customInviteDeclined();
    }

    @ReactMethod
    public void getContactDetails(String contactType, Promise promise) {
        // The string is mapped to the SDK enum first, so any value other than email or phone is
        // looked up as Unknown.
        promise.resolve(Predictive.getContactDetails(ContactTypeBridge.getContactType(contactType)));
    }

    @ReactMethod
    public void setContactDetails(String contact, String contactType) {
        // JavaScript passes the contact before its type, while the SDK takes the type first.
        Predictive.setContactDetails(ContactTypeBridge.getContactType(contactType), contact);
    }

    @ReactMethod
    public void setPreferredContactType(String contactType) {
        Predictive.setPreferredContactType(ContactTypeBridge.getContactType(contactType));
    }

    @ReactMethod
    public void getPreferredContactType(Promise promise) {
        // Maps the enum back to email, phone or unknown, the same strings JavaScript sends.
        promise.resolve(ContactTypeBridge.getContactTypeString(Predictive.getPreferredContactType()));
    }

    @ReactMethod
    public void getAllContactDetails(Promise promise) {
        promise.resolve(ContactTypeBridge.getAllContactDetails());
    }

    @ReactMethod
    public void showInviteForName(String name) {
        SurveyManagement.showInviteForName(name);
    }

    @ReactMethod
    public void showSurveyForName(String name) {
        SurveyManagement.showSurveyForName(name);
    }

    @ReactMethod
    public void unifySamplingForWebViewWithReactTag(int reactTagId) {
        // The lookup and the SDK call run on the UI thread, where resolving a React tag to a view
        // and touching a WebView take place. This method returns before that work runs, and
        // failures are only logged.
        UiThreadUtil.runOnUiThread(() -> {
            WebView nativeWebView = nativeWebViewWithReactTag(reactTagId);

            if (nativeWebView != null) {
                Log.d(logTag,
                        "UnifiedSampling::ReactTag:" + reactTagId + "::Native web view: " + nativeWebView);

                // Any Throwable from the SDK is caught and logged, so it does not propagate on the
                // UI thread.
                try {
                    Core.unifySamplingForWebView(nativeWebView);
                } catch (Throwable ex) {
                    Log.e(logTag, "UnifiedSampling::ReactTag:" + reactTagId +
                            "::Failed to run unifySamplingForWebView with exception: " + ex);
                }
            } else {
                Log.e(logTag,
                        "UnifiedSampling::ReactTag:" + reactTagId + "::Native web view not found");
            }
        });
    }

    /**
     * Returns the WebView for a React tag, or null. A view that is itself a WebView is returned
     * directly; otherwise its public no-argument getWebView is called by reflection. A missing
     * UIManagerModule, an unresolved tag, a view without getWebView or a non-WebView result all
     * end in a logged error and null.
     */
    private WebView nativeWebViewWithReactTag(int reactTag) {
        UIManagerModule uiManager =
                getReactApplicationContext().getNativeModule(UIManagerModule.class);

        WebView nativeWebView = null;

        try {
            // requireNonNull turns a missing UIManagerModule into an exception, which the catch
            // below logs.
            View foundReactView = Objects.requireNonNull(uiManager).resolveView(reactTag);

            if (foundReactView instanceof WebView) {
                nativeWebView = (WebView) foundReactView;
            } else {
                // Wrapper views (e.g. react-native-webview) expose the native view via getWebView()
                Method getWebViewMethod = foundReactView.getClass().getMethod("getWebView");
                Object foundWebView = getWebViewMethod.invoke(foundReactView);

                if (foundWebView instanceof WebView) {
                    nativeWebView = (WebView) foundWebView;
                } else {
                    Log.e(logTag, "UnifiedSampling::ReactTag:" + reactTag +
                            "::Failed to found native web view");
                }
            }
        } catch (Throwable ex) {
            Log.e(logTag, "UnifiedSampling::ReactTag:" + reactTag +
                    "::Failed to found web native view with exception: " + ex);
        }

        return nativeWebView;
    }

    @ReactMethod
    public void addListener(String eventName) {
        listenerCount += 1;
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        listenerCount -= count;
    }
}
