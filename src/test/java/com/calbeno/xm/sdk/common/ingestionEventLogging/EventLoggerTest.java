/*
 * Tests EventLogger's storage and publishing rules on a DatabaseEventRepository whose Storage
 * reports a full disk whenever diskFull is set. Before each test, setUp tears EventLogger down and
 * initialises it again with that repository, so no state carries over between tests.
 * EventPublisher sends to the server's EventIngestion, whose answerWith sets the status code it
 * returns. Event work runs on a SequentialAsyncTask queue: flushEventTasks queues one more task
 * and waits for it, and await polls a condition before flushing. stored lists events as
 * id:retryCount in repository order.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.BaseEvent;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.EventPayload;
import com.calbeno.xm.sdk.common.ingestionEventLogging.persistence.DatabaseEventRepository;
import com.calbeno.xm.sdk.common.ingestionEventLogging.publishing.EventPublisher;
import com.calbeno.xm.sdk.common.ingestionEventLogging.serialization.EventSerializer;
import com.calbeno.xm.sdk.common.threading.SequentialAsyncTask;
import com.calbeno.xm.sdk.common.utils.Storage;
import com.calbeno.xm.sdk.predictive.tracker.service.Callback;
import com.calbeno.xm.standin.EventIngestion;
import com.calbeno.xm.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {
    /**
     * One hour in milliseconds, used to date events 23 and 25 hours back.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static StandInServer server;
    private Application app;
    private DatabaseEventRepository repository;
    /**
     * Read by the overridden isDiskCapacityAlmostFull on every check, so a test can flip it
     * between calls.
     */
    private boolean diskFull;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CoreContext.getInstance().setApplication(app);
        repository = new DatabaseEventRepository(app, new Storage(app) {
            @Override public boolean isDiskCapacityAlmostFull() { return diskFull; }
        });
        EventLogger.tearDown();
        EventLogger.initializeForTest(app, repository);
    }

    /** Waits until the event tasks queued so far have run. */
    static void flushEventTasks() throws InterruptedException {
        // The queue runs tasks one after another, so when this latch task runs, every task queued
        // before it has finished. The test fails if that takes more than 10 seconds.
        CountDownLatch done = new CountDownLatch(1);
        new SequentialAsyncTask<Void>() {
            @Override protected void doInBackground(Void... params) { done.countDown(); }
        }.execute();
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds. A condition still false after that is not
        // treated as an error here; the caller's assertions catch it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        flushEventTasks();
    }

    private static Event event(String id, long timestamp, int retryCount) {
        // Built from JSON through EventSerializer so that id, timestamp and retry count can be set
        // directly.
        return EventSerializer.getInstance().fromJson("{\"name\":\"fs_debug\",\"id\":\"" + id + "\",\"timestamp\":"
                + timestamp + ",\"retryCount\":" + retryCount + "}", Event.class);
    }

    private List<String> stored() {
        List<String> ids = new ArrayList<>();
        for (BaseEvent event : repository.getAll()) {
            // For example, "fifth:5" for event fifth after its fifth retry.
            ids.add(event.getID() + ":" + event.getRetryCount());
        }
        return ids;
    }

    @Test
    public void serverErrorKeepsEventsRetriedAtMostFiveTimesAndClientErrorDropsAll() throws Exception {
        long now = System.currentTimeMillis();
        repository.add(event("fourth", now, 3));
        repository.add(event("fifth", now, 4));
        // Retry counts 3, 4 and 5 straddle the limit of five.
        repository.add(event("sixth", now, 5));
        EventIngestion ingestion = server.getEventIngestion();

        // A 500 keeps the events and adds one retry: fourth goes from 3 to 4 and fifth from 4 to
        // 5. sixth would reach 6, which is past five, so it is dropped.
        ingestion.answerWith(500);
        new EventPublisher().publish(app, repository);
        await(() -> repository.getAll().size() == 2);
        assertEquals(List.of("fourth:4", "fifth:5"), stored());

        // A 400 drops every event in the payload, whatever its retry count.
        ingestion.answerWith(400);
        new EventPublisher().publish(app, repository);
        await(() -> repository.getAll().isEmpty());
        assertEquals(List.of(), stored());
        // Two requests in all, one for each publish.
        assertEquals(2, ingestion.getReceived().size());
    }

    @Test
    public void otherErrorsKeepEventsUpToADayOldAndThoseStoredWhileThePayloadWasSent() throws Exception {
        long now = System.currentTimeMillis();
        // The payload holds recent and old as they were sent. newer is only in the repository.
        EventPayload payload = new EventPayload(app);
        payload.addEvent(event("recent", now - 23 * HOUR, 9));
        payload.addEvent(event("old", now - 25 * HOUR, 0));
        repository.add(event("recent", now - 23 * HOUR, 9));
        repository.add(event("old", now - 25 * HOUR, 0));
        repository.add(event("newer", now, 0)); // logged while the payload was on its way
        // On a network error, events up to a day old stay with one more retry, so recent at 23
        // hours goes from 9 to 10 with no retry limit applied. old at 25 hours is dropped. newer,
        // which was not in the payload, is kept at 0 and comes first in the result.
        EventLogger.onPayloadFailed(payload, Callback.TransmitError.NETWORK_ERROR);
        flushEventTasks();
        assertEquals(List.of("newer:0", "recent:10"), stored());
    }

    @Test
    public void fullDiskStoresNoEventsUntilSpaceIsFree() throws Exception {
        // While the flag is set, logEvent stores nothing, and the DEBUG event is not kept for
        // later. Once space is free, only the TIMER event is stored, giving a size of 1.
        diskFull = true;
        EventLogger.logEvent(new Event(Event.EventType.DEBUG));
        flushEventTasks();
        assertEquals(List.of(), stored());

        diskFull = false;
        EventLogger.logEvent(new Event(Event.EventType.TIMER));
        flushEventTasks();
        assertEquals(1, repository.getAll().size());
    }
}
