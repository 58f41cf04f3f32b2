/*
 * Holds the fields shared by every ingestion event: time, random id, timezone offset, properties,
 * metrics, free-form data and a retry count. It serializes them to JSON through EventSerializer
 * using the SerializedName keys. Subclasses must call initialize when they are built. Until then
 * timestamp and id are null, and equals, hashCode and getTimestamp throw NullPointerException. The
 * add methods return this, so calls can be chained.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging.model;

import com.google.gson.annotations.SerializedName;
import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.eventLogging.persistence.PersistedData;
import com.calbeno.xm.sdk.common.ingestionEventLogging.serialization.EventSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

public abstract class BaseEvent implements PersistedData
{
    public static final String KEY_SESSION_ID = "fs_session_id";

    @SerializedName("appId")
    protected String appId;

    @SerializedName("timestamp")
    Date timestamp;

    @SerializedName("id")
    public String id;

    /**
     * Raw offset from UTC in minutes, ignoring daylight saving. For UTC+5:30, 19,800,000 / 60,000
     * gives 330.
     */
    @SerializedName("timezone")
    protected int timezone;

    @SerializedName("properties")
    EventProperties properties = new EventProperties();

    @SerializedName("metrics")
    HashMap<String, Double> metrics = new HashMap<>();

    @SerializedName("data")
    HashMap<String, Object> data = new HashMap<>();

    /**
     * Starts at 0 and goes up by one on each failed send handled by EventLogger.
     */
    @SerializedName("retryCount")
    protected int retryCount;

    public abstract Object getEventType();

    public BaseEvent addData(String key, String value)
    {
        // Putting an existing key replaces its value, whatever overload put it there.
        data.put(key, value);
        return this;
    }

    public BaseEvent addData(String key, Double value)
    {
        data.put(key, value);
        return this;
    }

    public BaseEvent addData(String key, Boolean value)
    {
        data.put(key, value);
        return this;
    }

    public BaseEvent addMetric(String key, Double value)
    {
        metrics.put(key, value);
        return this;
    }

    public BaseEvent addMetrics(HashMap<String, Double> eventMetrics)
    {
        metrics.putAll(eventMetrics);
        return this;
    }

    public BaseEvent addProperties(HashMap<String, Object> values)
    {
        properties.addAll(values);
        return this;
    }

    public BaseEvent addProperty(String key, Object value)
    {
        properties.put(key, value);
        return this;
    }

    /**
     * Compares timestamp, properties, metrics, data and id, but not appId, timezone, retryCount or
     * event type. Because id is a random UUID, separately built events are practically never
     * equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof BaseEvent))
        {
            return false;
        }

        BaseEvent otherEvent = ((BaseEvent) o);

        if (!timestamp.equals(otherEvent.timestamp))
        {
            return false;
        }
        if (!properties.equals(otherEvent.properties))
        {
            return false;
        }
        if (!metrics.equals(otherEvent.metrics))
        {
            return false;
        }
        if (!data.equals(otherEvent.data))
        {
            return false;
        }
        return id.equals(otherEvent.id);
    }

    public Object getData(String key)
    {
        return data.get(key);
    }

    public String getID()
    {
        return id;
    }

    public String getJSONData()
    {
        return EventSerializer.getInstance().toJson(this, BaseEvent.class);
    }

    public Double getMetric(String key)
    {
        return metrics.get(key);
    }

    public ArrayList<Object> getProperty(String key)
    {
        // Whatever EventProperties holds for the key is cast to ArrayList. A missing key gives
        // null.
        return (ArrayList<Object>) properties.get(key);
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public long getTimestamp()
    {
        return timestamp.getTime();
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, combined by the multiply-by-31 scheme, so equal events
        // hash equally.
        int result = timestamp.hashCode();
        result = 31 * result + properties.hashCode();
        result = 31 * result + metrics.hashCode();
        result = 31 * result + data.hashCode();
        result = 31 * result + id.hashCode();

        return result;
    }

    public void incrementRetryCount()
    {
        retryCount++;
    }

    /**
     * Calling it again gives the event a new time, id and zero retry count, and replaces the
     * session id in data.
     */
    protected void initialize()
    {
        timestamp = new Date();
        id = UUID.randomUUID().toString();
        // TimeZone.getRawOffset returns milliseconds, so dividing by 60,000 yields minutes.
        timezone = TimeZone.getDefault().getRawOffset() / (1000 * 60);
        retryCount = 0;
        // Tags data with the current ingestion session id under KEY_SESSION_ID.
        addData(KEY_SESSION_ID, CoreContext.getEventIngestionSessionId());
    }

    public boolean invalidInJobQueue()
    {
        // Compares string forms, so it works for any object getEventType returns. It is true only
        // for SDK_STARTED among Event's types.
        return this.getEventType().toString().equals(Event.EventType.SDK_STARTED.toString());
    }

}
