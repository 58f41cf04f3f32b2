/*
 * Stateless publisher: every event gets a debug line, and each session start or end creates one
 * new Event that is handed to EventLogger.logEvent.
 */
package com.calbeno.xm.sdk.common.events;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;

/**
 * Session starts and ends become fs_sessionStarted and fs_sessionClosed events in the event log.
 * Invite choices are only written to the debug log here: the tracker records them with their
 * measure.
 */
public class EventPublisherImpl implements EventPublisher {

    @Override
    public void publishEvent(LifecycleEvent event) {
        Logging.log(Logging.LogLevel.DEBUG, LogTags.EVENTS,
                String.format("Lifecycle event: %s", event.getEventType()));

        // An event with a null type still gets its debug line, then this switch throws
        // NullPointerException.
        switch (event.getEventType()) {
            case SESSION_STARTED:
                EventLogger.logEvent(new Event(Event.EventType.SESSION_STARTED));
                break;
            case SESSION_ENDED:
                // The lifecycle SESSION_ENDED maps to the differently named Event type
                // SESSION_CLOSED.
                EventLogger.logEvent(new Event(Event.EventType.SESSION_CLOSED));
                break;
            default:
                break;
        }
    }
}
