/*
 * HashMap whose addAll is putAll: a repeated key takes the new value, and a null map throws
 * NullPointerException.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of an event, serialized as a plain JSON object.
 */
public class EventProperties extends HashMap<String, Object> {

    public void addAll(Map<String, Object> values) {
        putAll(values);
    }
}
