/*
 * Gson model of one upload. The constructor fills the sender fields from the Context, the device
 * fields are read from Build when the object is made, and events are appended one at a time.
 * DatabaseEventRepository.remove reads getEvents to find which stored rows to delete.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging.model;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * One batch sent to the ingestion endpoint: who sends it (installation, customer, app, device) and
 * the events.
 */
public class EventPayload {

    @SerializedName("installationId")
    private String installationId;

    @SerializedName("customerId")
    private String customerId;

    @SerializedName("appName")
    private String appName;

    @SerializedName("appVersion")
    private String appVersion;

    /**
     * Fixed text, not read from the device.
     */
    @SerializedName("platform")
    private String platform = "android";

    @SerializedName("osVersion")
    private String osVersion = Build.VERSION.RELEASE;

    @SerializedName("deviceModel")
    private String deviceModel = Build.MODEL;

    /**
     * getEvents returns this live list, not a copy.
     */
    @SerializedName("events")
    private List<BaseEvent> events = new ArrayList<>();

    /**
     * customerId stays null until setCustomerId is called.
     */
    public EventPayload(Context context) {
        installationId = EventLogger.getInstallationId(context);
        // The package name, not a display label.
        appName = context.getPackageName();
        appVersion = Util.getAppVersionName(context);
    }

    public void addEvent(BaseEvent event) {
        events.add(event);
    }

    public List<BaseEvent> getEvents() {
        return events;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}
