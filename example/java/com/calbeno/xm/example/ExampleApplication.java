/*
 * Registers a listener that prints how the start ended, then starts the SDK from its asset file.
 * The listener is set before Core.start because Core reads it once, when a start ends, and a start
 * that ended earlier would go unheard.
 */
package com.calbeno.xm.example;

import android.app.Application;

import com.calbeno.xm.sdk.Core;

/**
 * The example app: starts the SDK from the configuration file in its assets
 * (calbeno_configuration.json) and prints how the start ended.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Core.setSDKListener(new Core.CalbenoSDKListener() {
            @Override
            public void onSDKStarted() {
                System.out.println("SDK started, version " + Core.getVersion());
            }

            @Override
            public void onSDKStarted(Core.CalbenoError error, String message) {
                // Hears starts that succeeded but not as asked, such as a fall back to a cached
                // remote configuration.
                System.out.println("SDK started with " + error + ": " + message);
            }

            @Override
            public void onSDKFailedToStart(Core.CalbenoError error, String message) {
                System.out.println("SDK failed to start: " + error + ": " + message);
            }
        });
        Core.start(this);
    }
}
