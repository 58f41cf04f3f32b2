/*
 * Starts Core against a StandInServer and checks two things: that the events of one start are
 * uploaded as a single batch, and that an uncaught exception on another thread is stored as an
 * event. The batch is awaited from the server's EventIngestion. Its events are scanned by name,
 * checking the measure count of the feature event and that the session-started event carries the
 * session id CoreContext holds. The crash half relies on the handler installed during that start,
 * and on EventLoggerTest.flushEventTasks to wait for the write before the repository is read.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.BaseEvent;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.ExceptionEvent;
import com.calbeno.xm.standin.EventIngestion;
import com.calbeno.xm.standin.StandInServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventIngestionJobTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void eventsOfAStartReachTheServerAsOneBatchAndCrashesAreLogged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Core.startWithConfigurationJSON(app, "{\"notificationType\":\"IN_SESSION\",\"customerId\":\"customer-7\","
                + "\"measures\":[{\"name\":\"m\",\"surveyId\":\"s\",\"pageViews\":3,\"samplingRate\":100}]}");
        Robolectric.buildActivity(Activity.class).setup();

        // Waits up to 10 seconds, and exactly one batch is expected.
        List<JsonObject> batches = server.getEventIngestion().awaitBatches(1, 10_000);
        assertEquals(1, batches.size());
        assertEquals("customer-7", batches.get(0).get("customerId").getAsString());
        List<String> names = new ArrayList<>();
        String sessionId = null;
        for (JsonElement e : batches.get(0).getAsJsonArray("events")) {
            String name = e.getAsJsonObject().get("name").getAsString();
            names.add(name);
            if (name.equals("fs_feature")) {
                // fs_feature must report one measure, matching the single entry under measures.
                assertEquals(1, e.getAsJsonObject().getAsJsonObject("properties").get(Event.KEY_NUM_MEASURES).getAsInt());
            }
            if (name.equals("fs_sessionStarted")) {
                sessionId = e.getAsJsonObject().getAsJsonObject("data").get(BaseEvent.KEY_SESSION_ID).getAsString();
            }
        }
        assertTrue(names.toString(), names.contains("fs_sdkStarted") && names.contains("fs_feature"));
        // If the batch holds no fs_sessionStarted event, sessionId stays null and this comparison
        // fails.
        assertEquals(CoreContext.getEventIngestionSessionId(), sessionId);

        // A crash on any thread reaches the handler Core's start installed and becomes an event.
        Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
        thread.start();
        // The thread runs its uncaught exception handler before it ends, so join returns only
        // after the crash has been handed over.
        thread.join();
        EventLoggerTest.flushEventTasks();
        BaseEvent crash = null;
        // Keeps the last UNHANDLED_EXCEPTION event found. If none was stored, crash stays null and
        // the final assertion throws NullPointerException.
        for (BaseEvent event : EventLogger.getRepository(app).getAll()) {
            if (event.getEventType() == Event.EventType.UNHANDLED_EXCEPTION) {
                crash = event;
            }
        }
        assertTrue(String.valueOf(crash.getData(ExceptionEvent.KEY_EXCEPTION_TRACE)).contains("IllegalStateException: boom"));
    }
}
