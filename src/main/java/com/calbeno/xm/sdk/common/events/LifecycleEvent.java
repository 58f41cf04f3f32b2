/*
 * Immutable wrapper for one EventType, set in the constructor. EventPublisherImpl turns only
 * SESSION_STARTED and SESSION_ENDED into event-log entries and only logs the rest.
 */
package com.calbeno.xm.sdk.common.events;

/**
 * A moment in the life of the app's session or of an invite, as published by EventPublisher.
 */
public class LifecycleEvent {

    public enum EventType {
        SESSION_STARTED,
        SESSION_ENDED,
        INVITE_ACCEPTED,
        INVITE_DECLINED
    }

    private final EventType eventType;

    public LifecycleEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }
}
