/* Stand-in for the maker's servers (not available here): a local HTTP server on 127.0.0.1 that
 * tests and the example start in-process. It serves the remote configurations it is given, and
 * its ContactService, EventIngestion and StandInSurvey parts. */
package com.calbeno.xm.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers from what it was given and what the request asks, never from canned answers:
 * <ul>
 * <li>GET of a path given to putConfiguration: that configuration (configuration by URL);</li>
 * <li>GET /configurator/sites/{siteKey}/containers/{container}/config (the configurator path of
 * endpoints.properties, production environment): the site's configuration for that container;</li>
 * <li>GET /configurator/apps/{appId}/containers/{container}/config?key={appKey}: the app's
 * configuration for that container, 403 when the key is not the app's.</li>
 * </ul>
 * Unknown resources get 404. Configurations carry an ETag (a hash of the body); a request whose
 * If-None-Match names the current one gets 304. Every request is recorded ("GET /path?query").
 */
public final class StandInServer {
    /**
     * The system property the SDK's endpoint settings take their base address from.
     */
    private static final String ENDPOINTS_BASE_PROPERTY = "calbeno.xm.endpoints.base";

    private static final Pattern SITE_CONFIG = Pattern.compile("^/configurator/sites/([^/]+)/containers/([^/]+)/config$");
    private static final Pattern APP_CONFIG = Pattern.compile("^/configurator/apps/([^/]+)/containers/([^/]+)/config$");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, String> configurationsByPath = new ConcurrentHashMap<>();
    private final Map<String, String> siteConfigurations = new ConcurrentHashMap<>();
    private final Map<String, String> appConfigurations = new ConcurrentHashMap<>();
    private final Map<String, String> appKeys = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final ContactService contactService = new ContactService();
    private final EventIngestion eventIngestion = new EventIngestion();

    private StandInServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /**
     * Starts a server on 127.0.0.1 on a free port.
     */
    public static StandInServer start() throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StandInServer");
            thread.setDaemon(true);
            return thread;
        });
        StandInServer standIn = new StandInServer(httpServer, executor);
        httpServer.createContext("/", standIn::handle);
        httpServer.createContext(ContactService.PATH, standIn.contactService);
        httpServer.createContext(EventIngestion.PATH, standIn.eventIngestion);
        StandInSurvey.register(httpServer);
        httpServer.setExecutor(executor);
        httpServer.start();
        return standIn;
    }

    /**
     * @return the server's address, "http://127.0.0.1:&lt;port&gt;"
     */
    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /**
     * Points the SDK's endpoints at this server. Takes effect for environments built afterwards,
     * so call it before the SDK first reads an endpoint.
     */
    public StandInServer useAsSdkEndpoints() {
        System.setProperty(ENDPOINTS_BASE_PROPERTY, getBaseUrl());
        return this;
    }

    /** The contact service part of this server. */
    public ContactService getContactService() {
        return contactService;
    }

    /** The event ingestion part of this server. */
    public EventIngestion getEventIngestion() {
        return eventIngestion;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Serves the configuration at the path (for example "/configs/app.json"); returns its full URL.
     */
    public String putConfiguration(String path, String json) {
        configurationsByPath.put(path, json);
        return getBaseUrl() + path;
    }

    public void putSiteConfiguration(String siteKey, String container, String json) {
        siteConfigurations.put(siteKey + "/" + container, json);
    }

    public void putAppConfiguration(String appId, String appKey, String container, String json) {
        appKeys.put(appId, appKey);
        appConfigurations.put(appId + "/" + container, json);
    }

    /**
     * @return the requests received so far, each as "METHOD /path?query"
     */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());

            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "Method not allowed");
                return;
            }

            String configuration = configurationsByPath.get(path);
            if (configuration != null) {
                sendConfiguration(exchange, configuration);
                return;
            }

            Matcher site = SITE_CONFIG.matcher(path);
            if (site.matches()) {
                sendConfigurationOr404(exchange, siteConfigurations.get(site.group(1) + "/" + site.group(2)));
                return;
            }

            Matcher app = APP_CONFIG.matcher(path);
            if (app.matches()) {
                String appId = app.group(1);
                String expectedKey = appKeys.get(appId);
                if (expectedKey != null && !expectedKey.equals(queryParameter(query, "key"))) {
                    send(exchange, 403, "text/plain", "Wrong key for app " + appId);
                    return;
                }
                sendConfigurationOr404(exchange, appConfigurations.get(appId + "/" + app.group(2)));
                return;
            }

            send(exchange, 404, "text/plain", "Not found: " + path);
        } finally {
            exchange.close();
        }
    }

    private void sendConfigurationOr404(HttpExchange exchange, String configuration) throws IOException {
        if (configuration == null) {
            send(exchange, 404, "text/plain", "No configuration for " + exchange.getRequestURI().getPath());
        } else {
            sendConfiguration(exchange, configuration);
        }
    }

    private void sendConfiguration(HttpExchange exchange, String configuration) throws IOException {
        String etag = "\"" + sha256(configuration) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        send(exchange, 200, "application/json", configuration);
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String queryParameter(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (decode(key).equals(name)) {
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String sha256(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
