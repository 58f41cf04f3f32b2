/*
 * Switches the event log off before Core starts, then checks that a start followed by an activity
 * lifecycle stores no events and sends no batch. EventLoggerTest.flushEventTasks waits for queued
 * event work first, so the repository is not counted while writes are still pending.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.standin.EventIngestion;
import com.calbeno.xm.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventLogDisabledTest {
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
    public void withTheEventLogOffNothingIsStoredOrSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Switched off before startWithConfigurationJSON, so the events of the start itself are
        // covered.
        Core.setEventLogEnabled(false);
        Core.startWithConfigurationJSON(app, "{\"notificationType\":\"IN_SESSION\",\"customerId\":\"c1\","
                + "\"measures\":[{\"name\":\"m\",\"surveyId\":\"s\",\"pageViews\":3,\"samplingRate\":100}]}");
        Robolectric.buildActivity(Activity.class).setup();
        EventLoggerTest.flushEventTasks();

        assertEquals(0, EventLogger.getRepository(app).getAll().size());
        // Absence can only be shown by waiting, so this spends up to two seconds and expects an
        // empty list.
        assertEquals(0, server.getEventIngestion().awaitBatches(1, 2000).size());
    }
}
