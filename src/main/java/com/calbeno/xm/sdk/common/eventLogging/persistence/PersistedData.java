/*
 * Stored items give the store an id to key rows by and JSON to save, and count failed sends
 * through incrementRetryCount.
 */
package com.calbeno.xm.sdk.common.eventLogging.persistence;

/**
 * An item kept in the event store until it has been sent, with the count of failed sends.
 */
public interface PersistedData {
    String getID();

    String getJSONData();

    long getTimestamp();

    int getRetryCount();

    void incrementRetryCount();
}
