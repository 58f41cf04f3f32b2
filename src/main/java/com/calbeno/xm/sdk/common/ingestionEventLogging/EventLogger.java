/*
 * Keeps static state for queuing ingestion events. Each logged event is stored in a repository and
 * added to an in-memory payload on a SequentialAsyncTask. When the scheduler allows it, the
 * repository is handed to the publisher. The sent and failed callbacks remove the payload's
 * events, store back on failure those still worth retrying, and report the outcome to the
 * scheduler. initialize must have finished its background task before events are kept, since
 * logEvent drops events while payload or repository is null.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging;

import android.content.Context;

import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.InstallationId;
import com.calbeno.xm.sdk.common.eventLogging.persistence.PersistedData;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.BaseEvent;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.EventPayload;
import com.calbeno.xm.sdk.common.ingestionEventLogging.persistence.DatabaseEventRepository;
import com.calbeno.xm.sdk.common.ingestionEventLogging.persistence.EventRepository;
import com.calbeno.xm.sdk.common.ingestionEventLogging.publishing.EventPublisher;
import com.calbeno.xm.sdk.common.ingestionEventLogging.publishing.PublishingScheduler;
import com.calbeno.xm.sdk.predictive.tracker.service.Callback;
import com.calbeno.xm.sdk.common.stateTracking.SessionPending;
import com.calbeno.xm.sdk.common.stateTracking.StateManager;
import com.calbeno.xm.sdk.common.threading.SequentialAsyncTask;
import com.calbeno.xm.sdk.common.utils.Storage;

public class EventLogger
{
    private static EventRepository repository;

    private static EventPayload payload;

    private static EventPublisher publisher;

    private static String customerId;

    /**
     * Once set, initialize does nothing, so payload stays null and logEvent drops every event
     * until tearDown clears the flag.
     */
    private static boolean stubbed;

    static PublishingScheduler submitScheduler;

    /**
     * Each call makes a new publisher, payload and scheduler, discarding earlier ones along with
     * any events held in the old payload.
     */
    private static void initializeComponents(Context context, EventRepository eventRepository)
    {
        publisher = new EventPublisher();
        repository = eventRepository;
        payload = new EventPayload(context);
        submitScheduler = new PublishingScheduler();
    }

    public static String getCustomerId()
    {
        return customerId;
    }

    public static String getInstallationId(Context context)
    {
        return new InstallationId(context).asString();
    }

    public static EventRepository getRepository(Context context)
    {
        // Builds the database repository lazily. A repository set earlier, for example by
        // initializeForTest, is returned unchanged.
        if (repository == null)
        {
            repository = new DatabaseEventRepository(context, new Storage(context));
        }
        return repository;
    }

    public static void initialize(final Context appContext)
    {
        if (stubbed)
            return;

        new SequentialAsyncTask()
        {
            @Override
            protected void doInBackground(Object... params)
            {
                // Runs on a background task, so components are null until this task has run.
                initializeComponents(appContext, getRepository(appContext));
            }
        }.execute();
    }

    public static void initializeAsStub(Context context)
    {
        stubbed = true;
    }

    public static void initializeForTest(Context context, EventRepository eventRepository)
    {
        // Runs synchronously on the caller's thread with the given repository, so events can be
        // logged right after it returns.
        initializeComponents(context, eventRepository);
    }

    public static void logEvent(final BaseEvent event)
    {

        boolean enabled = CoreContext.getIsEventLogEnabled();
        String serviceName = System.getProperty("SERVICE_NAME");

        // Drops everything when event logging is disabled. When the SERVICE_NAME system property
        // is set, it drops events whose invalidInJobQueue is true, which is SDK_STARTED.
        if (!enabled || ((serviceName != null) && event.invalidInJobQueue()))
            return;

        new SequentialAsyncTask()
        {
            @Override
            protected void doInBackground(Object... params)
            {
                // Before initialization both are null and the event is silently lost.
                if (payload != null && repository != null)
                {
                    repository.add(event);
                    payload.addEvent(event);

                    // A null StateManager gives a null state, and instanceof on null is false, so
                    // it counts as not pending.
                    Object state = StateManager.getInstance() != null ? StateManager.getInstance().getState() : null;
                    Boolean isPendingState = state instanceof SessionPending;
                    // While the session is pending or the scheduler says wait, the event stays
                    // stored and only publishing is skipped.
                    if (!isPendingState && submitScheduler.isTimeToSubmit())
                    {
                        // The customer id is read at publish time, so the value current when
                        // publishing happens is the one set.
                        payload.setCustomerId(EventLogger.customerId);
                        publisher.publish(CoreContext.getInstance().getApplication(), repository);
                    }
                }
            }
        }.execute();
    }

    public static void onPayloadFailed(final EventPayload payload, final Callback.TransmitError error)
    {
        new SequentialAsyncTask()
        {
            @Override
            protected void doInBackground(Object... params)
            {
                // A client error drops the payload's events. Other errors keep only its retryable
                // subset, with retry counts already bumped by this failure. Events stored since the
                // payload was built stay.
                if (error == Callback.TransmitError.CLIENT_ERROR)
                {
                    repository.remove(payload);
                }
                else
                {
                    // Counts are raised before filtering. An event on its sixth failed send
                    // reaches 6 and fails the SERVER_ERROR check of at most 5.
                    incrementRetryCounts(payload);
                    repository.remove(payload);
                    EventPayload retryPayload = filterRetryableEvents(payload, error);
                    for (PersistedData event : retryPayload.getEvents())
                    {
                        repository.add(event);
                    }
                }
                // Reported as a failure for both error branches.
                submitScheduler.updateForTransmitStatus(false);
            }
        }.execute();
    }

    public static void onPayloadSent(final EventPayload payload)
    {
        new SequentialAsyncTask()
        {
            @Override
            protected void doInBackground(Object... params)
            {
                // Only the sent payload's events are removed; events stored after it was built
                // remain.
                repository.remove(payload);
                submitScheduler.updateForTransmitStatus(true);
            }
        }.execute();
    }

    /**
     * Synchronized on the class, so concurrent setters do not interleave.
     */
    public static synchronized void setCustomerId(String customerId)
    {
        EventLogger.customerId = customerId;
    }

    /**
     * Leaves submitScheduler and customerId as they were. Since payload and repository become
     * null, logEvent drops events until initialization runs again.
     */
    public static void tearDown()
    {
        stubbed = false;
        publisher = null;
        repository = null;
        payload = null;
    }

    private static void incrementRetryCounts(EventPayload payload)
    {
        for (PersistedData event : payload.getEvents())
        {
            event.incrementRetryCount();
        }
    }

    // Server errors keep events retried at most five times; other errors keep events up to a day old.
    private static EventPayload filterRetryableEvents(EventPayload payload, Callback.TransmitError reason)
    {
        EventPayload filteredPayload = new EventPayload(CoreContext.getInstance().getApplication());
        for (PersistedData event : payload.getEvents())
        {
            switch (reason)
            {
            case SERVER_ERROR:
                if (event.getRetryCount() <= 5)
                {
                    filteredPayload.addEvent((BaseEvent) event);
                }
                break;
            default:
                // 24 * 60 * 60 * 1000 is 86,400,000 ms. An event stamped 25 hours ago is past it
                // and is dropped.
                if (System.currentTimeMillis() - event.getTimestamp() <= 24 * 60 * 60 * 1000)
                {
                    // The cast requires every persisted event in the payload to be a BaseEvent, or
                    // it throws ClassCastException.
                    filteredPayload.addEvent((BaseEvent) event);
                }
                break;
            }
        }
        return filteredPayload;
    }
}
