/*
 * Does on the native side what a React Native JS caller would. It builds the package's module and
 * calls it in the order start, reset, set and read a CPP, enable a custom in-session invite, three
 * page views, an eligibility check and a declined custom invite. getAllCPPs answers through the
 * printing promise.
 */
package com.calbeno.xm.example;

import android.app.Application;

import com.calbeno.xm.react.CalbenoXMSdkModule;
import com.calbeno.xm.react.CalbenoXMSdkPackage;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

/**
 * The example app's React Native part, doing what its JS side would: builds the module of the SDK's
 * package and calls its methods. The device events that come back are printed by the emitter.
 */
final class ReactNativeExample {
    private ReactNativeExample() {
    }

    static void run(Application application) {
        ReactApplicationContext context = new ReactApplicationContext(application);
        // Relies on createNativeModules returning the SDK module as the first entry of its list.
        CalbenoXMSdkModule sdk = (CalbenoXMSdkModule) new CalbenoXMSdkPackage().createNativeModules(context).get(0);
        // Only resolved values are printed; the other Promise outcomes get no output here.
        Promise print = value -> System.out.println("JS promise resolved: " + value);
        sdk.start();
        sdk.resetState();
        sdk.setCPP("platform", "react-native");
        sdk.getAllCPPs(print);
        sdk.setCustomInviteEnabled(true, "IN_SESSION");
        for (int visit = 1; visit <= 3; visit++) {
            sdk.incrementPageViews();
        }
        sdk.checkEligibility();
        sdk.customInviteDeclined();
    }
}
