/*
 * Checks Core's global switches: debug logging, event logging, resetState and the datacenter
 * choice. Log lines are read back through Robolectric's ShadowLog. Events go through EventLogger
 * into a repository that only records each event type. The global sequential executor is drained
 * before and after, so no earlier or pending event lands in the list. The datacenter test reads
 * the configurator URL from Environment before and after each switch, made both by call and by
 * configuration.
 */
package com.calbeno.xm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.environment.AbstractBaseEnvironment.EnvItemTypes;
import com.calbeno.xm.sdk.common.environment.Environment;
import com.calbeno.xm.sdk.common.eventLogging.persistence.PersistedData;
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.BaseEvent;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.EventPayload;
import com.calbeno.xm.sdk.common.ingestionEventLogging.persistence.EventRepository;
import com.calbeno.xm.sdk.common.threading.SequentialExecution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class CoreSettingsTest {

    private static void awaitEventTasks() throws Exception {
        // A no-op task queued behind everything already on the sequential executor; once it has
        // run, every earlier task has run too.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        SequentialExecution.getGlobalSequentialExecutor().execute(marker);
        marker.get();
    }

    private static String configurator() {
        return Environment.getAsString(EnvItemTypes.CALBENO_SDK_CONFIGURATOR_URL);
    }

    @Test
    public void switchesGateLogsAndEventsAndResetStateForgetsCpps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Core.startWithConfigurationJSON(app, CoreStartTest.VALID);
        assertEquals("7.7.0", Core.getVersion());

        ShadowLog.clear();
        Core.setDebugLogEnabled(false);
        Logging.log(Logging.LogLevel.INFO, "CoreSettingsTest", "hidden");
        Core.setDebugLogEnabled(true);
        Logging.log(Logging.LogLevel.INFO, "CoreSettingsTest", "shown");
        assertEquals(1, ShadowLog.getLogsForTag("CoreSettingsTest").size());
        assertEquals("shown", ShadowLog.getLogsForTag("CoreSettingsTest").get(0).msg);

        List<Object> logged = Collections.synchronizedList(new ArrayList<>());
        // Drains the event tasks queued by the start before the recording repository replaces the
        // logger's store.
        awaitEventTasks();
        EventLogger.initializeForTest(app, new EventRepository() {
            // Only the event type is kept, so the assertion below compares types and not payloads.
            @Override public void add(PersistedData event) { logged.add(((BaseEvent) event).getEventType()); }
            @Override public List<BaseEvent> getAll() { return new ArrayList<>(); }
            @Override public void remove(EventPayload payload) { }
            @Override public void clear() { }
        });
        // While event logging is disabled the set call logs nothing; only the append made after
        // re-enabling reaches the repository, which gives a one-element list.
        Core.setEventLogEnabled(false);
        Core.setCPPValueFromArray("k", new String[]{"a"});
        Core.setEventLogEnabled(true);
        Core.appendCPPValue("k", "b");
        awaitEventTasks();
        assertEquals(Arrays.asList(Event.EventType.CUSTOM_CPP_APPENDED), logged);

        Core.resetState();
        // After resetState the map is empty rather than null, because the SDK is still started.
        assertTrue(Core.getAllCPPs().isEmpty());
    }

    @Test
    public void euDatacenterSwitchesTheEndpoints() {
        Application app = RuntimeEnvironment.getApplication();
        String prod = configurator();
        Core.setDatacenter("eu");
        String eu = configurator();
        assertTrue(eu, eu.endsWith("/eu/configurator"));
        assertTrue(Environment.getAsString(EnvItemTypes.CALBENO_EVENT_LOGGING_URL).endsWith("/eu/ingestion/events"));
        Core.setDatacenter("DEFAULT");
        assertEquals(prod, configurator());

        // The configuration's datacenter switches too.
        Core.startWithConfigurationJSON(app, CoreStartTest.VALID.replaceFirst("\\{", "{\"datacenter\":\"EU\","));
        assertEquals(eu, configurator());
        // An unknown name leaves the current endpoints as they are rather than resetting them to
        // the default.
        Core.setDatacenter("nowhere");
        assertEquals(eu, configurator());
    }
}
