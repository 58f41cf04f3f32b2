/* Stand-in for the maker's event ingestion service (not available here): the part of StandInServer
 * that takes the SDK's event batches. */
package com.calbeno.xm.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * POST {@link #PATH} with a JSON batch {"installationId", "customerId", ..., "events": [...]}: 200
 * {"received": number of events} and the batch is kept; 400 {"message"} when the body is not a JSON
 * object with an "events" array. While a test has asked for an {@link #answerWith(int) error
 * status}, every batch gets that status (and is kept all the same).
 */
public final class EventIngestion implements HttpHandler {
    /** The ingestion path of endpoints.properties (production environment). */
    static final String PATH = "/ingestion/events";


    private final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());
    private volatile int errorStatus;

    /** Answers every later batch with this status (for example 400 or 500); 0 accepts them again. */
    public void answerWith(int status) {
        this.errorStatus = status;
    }

    /** The batches received so far, oldest first. */
    public List<JsonObject> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits up to timeoutMillis for at least count batches; returns those received by then. */
    public List<JsonObject> awaitBatches(int count, long timeoutMillis) throws InterruptedException {
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (received.size() < count && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        return getReceived();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, message("Method not allowed"));
                return;
            }
            JsonElement element;
            try (InputStream in = exchange.getRequestBody()) {
                element = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                element = null;
            }
            if (element == null || !element.isJsonObject()
                    || !element.getAsJsonObject().has("events") || !element.getAsJsonObject().get("events").isJsonArray()) {
                send(exchange, 400, message("Not an event batch"));
                return;
            }
            JsonObject batch = element.getAsJsonObject();
            received.add(batch);
            int status = errorStatus;
            if (status != 0) {
                send(exchange, status, message("Answering " + status + " as asked"));
                return;
            }
            JsonObject ok = new JsonObject();
            ok.addProperty("received", batch.getAsJsonArray("events").size());
            send(exchange, 200, ok);
        } finally {
            exchange.close();
        }
    }

    private static JsonObject message(String text) {
        JsonObject json = new JsonObject();
        json.addProperty("message", text);
        return json;
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
