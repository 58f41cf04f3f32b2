/*
 * One-method sink for lifecycle events; EventPublisherImpl turns some of them into event-log
 * entries.
 */
package com.calbeno.xm.sdk.common.events;

public interface EventPublisher {
    void publishEvent(LifecycleEvent event);
}
