/*
 * Builds one payload from every stored event and serializes it to JSON on the calling thread. It
 * then hands the upload to a single daemon thread, which POSTs it with fixed-length streaming. The
 * HTTP status is sorted into sent, client error or server error, and an IOException becomes a
 * network error. Each outcome goes to EventLogger with the same payload object that publish built.
 * Uploads never overlap, because the one sender thread works its queue in submission order.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging.publishing;

import android.app.Application;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.environment.AbstractBaseEnvironment;
import com.calbeno.xm.sdk.common.environment.Environment;
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.BaseEvent;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.EventPayload;
import com.calbeno.xm.sdk.common.ingestionEventLogging.persistence.EventRepository;
import com.calbeno.xm.sdk.common.ingestionEventLogging.serialization.EventSerializer;
import com.calbeno.xm.sdk.common.utils.Util;
import com.calbeno.xm.sdk.predictive.tracker.service.Callback;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Sends every stored event in one JSON payload to the environment's ingestion endpoint, off the
 * caller's thread, and reports the outcome to EventLogger.
 */
public class EventPublisher {

    /**
     * Used for both the connect and the read time-out; running out of either throws an
     * IOException, which is reported as a network error.
     */
    static final int TIMEOUT_MILLIS = 10000;

    /**
     * One daemon thread runs the uploads in submission order, so two payloads are never in flight
     * at once, and a pending upload does not keep the process alive.
     */
    private static final Executor SENDER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "EventPublisher");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Reads the repository on the calling thread, so events stored before this call are all in the
     * payload. Nothing is sent when there are no events.
     */
    public void publish(Application application, EventRepository repository) {
        // The payload exists before the repository is read, so anything logged after getAll
        // returns waits for the next publish.
        final EventPayload payload = new EventPayload(application);
        for (BaseEvent event : repository.getAll()) {
            payload.addEvent(event);
        }
        // Checked after copying, so an empty repository ends the call before the customer id, URL
        // or JSON are fetched.
        if (payload.getEvents().isEmpty()) {
            return;
        }
        payload.setCustomerId(EventLogger.getCustomerId());

        // URL and JSON are computed here on the calling thread; the sender thread only receives
        // these finished values and the payload.
        final String url = Environment.getAsString(AbstractBaseEnvironment.EnvItemTypes.CALBENO_EVENT_LOGGING_URL);
        final String json = EventSerializer.getInstance().toJson(payload);
        SENDER.execute(() -> send(url, json, payload));
    }

    private void send(String url, String json, EventPayload payload) {
        HttpURLConnection connection = null;
        try {
            // Any failure from here to the response code lands in the IOException catch below, a
            // malformed URL from the environment too, since MalformedURLException is an
            // IOException.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // Fixing the byte length up front sends a Content-Length header and streams the body
            // unbuffered; it must happen before getOutputStream. It counts UTF-8 bytes, not
            // characters: a 10-character JSON holding one 'é' is 11 bytes.
            connection.setFixedLengthStreamingMode(body.length);
            // Closing the stream completes the request body before the response is read.
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body);
            }

            // Blocks until the server answers or the read time-out passes.
            int code = connection.getResponseCode();
            Logging.log(Logging.LogLevel.DEBUG, LogTags.EVENTS,
                    String.format("Sent %d events, response code %d", payload.getEvents().size(), code));

            // Any answer other than 2xx or 4xx is handled like a server error.
            if (code >= 200 && code < 300) {
                // Only a 2xx answer counts as delivered.
                EventLogger.onPayloadSent(payload);
            } else if (Util.isHttpClientError(code)) {
                EventLogger.onPayloadFailed(payload, Callback.TransmitError.CLIENT_ERROR);
            } else {
                EventLogger.onPayloadFailed(payload, Callback.TransmitError.SERVER_ERROR);
            }
        } catch (IOException e) {
            Logging.log(Logging.LogLevel.WARN, LogTags.EVENTS, "Sending events failed", e);
            EventLogger.onPayloadFailed(payload, Callback.TransmitError.NETWORK_ERROR);
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, so the connection is released even when the
                // write or the response read threw.
                connection.disconnect();
            }
        }
    }
}
