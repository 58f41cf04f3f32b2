/*
 * Declares the store that holds events between logging and sending: events enter one at a time
 * through add, are read together through getAll, and leave per sent payload through remove or all
 * at once through clear.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging.persistence;

import com.calbeno.xm.sdk.common.eventLogging.persistence.PersistedData;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.BaseEvent;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.EventPayload;

import java.util.List;

/**
 * The events logged and not yet sent.
 */
public interface EventRepository {
    void add(PersistedData event);

    List<BaseEvent> getAll();

    /**
     * Removes the payload's events; events logged since the payload was built stay.
     */
    void remove(EventPayload payload);

    void clear();
}
