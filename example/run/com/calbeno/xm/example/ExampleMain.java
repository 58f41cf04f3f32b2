/*
 * Drives the example app under Robolectric and prints what the SDK does. Before the application
 * starts, it points the SDK at a StandInServer. It then creates the activity, prints the CPPs and
 * makes three visits, running the main looper after each. Next it reports any screen the SDK
 * opened, runs the React Native part and pauses and stops the activity. Last, it prints the event
 * names from the batches the server received, and always stops the server.
 */
package com.calbeno.xm.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.standin.StandInServer;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the example app under Robolectric (its host here), with the SDK's endpoints on the
 * stand-in server, and prints what happens: `mvn -B -q test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleMain {

    private static StandInServer server;

    /** Before the application starts the SDK, so that its endpoints are the stand-in server's. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints();
    }

    @Test
    public void run() {
        try {
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            ExampleActivity activity = controller.get();
            // Core.getAllCPPs returns null until the SDK has started, so "CPPs: null" means the
            // start has not yet completed.
            System.out.println("CPPs: " + Core.getAllCPPs());
            for (int visit = 1; visit <= 3; visit++) {
                System.out.println("Page view " + visit);
                activity.visitPage();
                // Runs the work posted to the main looper, so each visit's callbacks finish before
                // the next visit begins.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Null when no activity was started, which prints "none".
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            System.out.println("Screen opened: " + (started == null ? "none" : started.getComponent().getShortClassName()));
            System.out.println("React Native part");
            ReactNativeExample.run(activity.getApplication());
            shadowOf(Looper.getMainLooper()).idle();
            // Core registered StateManager for activity lifecycle callbacks, so pausing and
            // stopping the activity reaches it; the idle that follows runs whatever those
            // callbacks posted.
            controller.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            for (JsonObject batch : server.getEventIngestion().awaitBatches(1, 5000)) {
                List<String> names = new ArrayList<>();
                // Each batch is a JSON object holding customerId and an events array whose items
                // carry a name; only the names are printed.
                batch.getAsJsonArray("events").forEach(e -> names.add(e.getAsJsonObject().get("name").getAsString()));
                System.out.println("Events received by the stand-in server (customer " + batch.get("customerId") + "): " + names);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the runner; the finally block still stops the
            // server.
            Thread.currentThread().interrupt();
        } finally {
            server.stop();
        }
    }
}
