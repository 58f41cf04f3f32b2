/*
 * Holds one process-wide wrapper around two Gson instances. The plain one knows only the date
 * rule. The main one adds a hierarchy adapter for BaseEvent, which passes each event to the plain
 * Gson with its runtime class, so a list of BaseEvent inside a payload keeps the subclass fields.
 * toJson and fromJson only forward to the main Gson.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.BaseEvent;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * The one Gson setup for events and payloads. Dates are written as epoch milliseconds, and an event
 * is always written with the fields of its own class, also where BaseEvent is the declared type.
 */
public class EventSerializer {

    private static final EventSerializer INSTANCE = new EventSerializer();

    private final Gson gson;

    private EventSerializer() {
        // The inner Gson has no BaseEvent adapter; serializing through the main one inside the
        // adapter would reach the same adapter again and recurse without end.
        final Gson plainGson = withDates(new GsonBuilder()).create();
        gson = withDates(new GsonBuilder())
                .registerTypeHierarchyAdapter(BaseEvent.class,
                        (JsonSerializer<BaseEvent>) (event, type, context) -> plainGson.toJsonTree(event, event.getClass()))
                .create();
    }

    private static GsonBuilder withDates(GsonBuilder builder) {
        // Both directions are registered so a written date reads back: a Date 1500 ms past the
        // epoch is written as 1500 and read back from 1500.
        return builder
                .registerTypeAdapter(Date.class,
                        (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
                .registerTypeAdapter(Date.class,
                        (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()));
    }

    public static EventSerializer getInstance() {
        return INSTANCE;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public String toJson(Object object, Type type) {
        return gson.toJson(object, type);
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
