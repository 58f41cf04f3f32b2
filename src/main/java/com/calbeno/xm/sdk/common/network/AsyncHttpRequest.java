/*
 * Runs one GET on the shared AsyncTask pool and posts exactly one result to the main looper. It
 * keeps the last ETag and body of each URL in private SharedPreferences, under keys built from the
 * URL. request sends If-None-Match only when both stored values exist, then sorts the answer: a
 * 304 with a stored body replays that body, a 2xx is read and stored, and any other code or
 * exception becomes a failure. fail and post are the only paths back to the main thread.
 */
package com.calbeno.xm.sdk.common.network;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One GET request, made on a background thread, whose outcome is told to the callback on the main
 * thread. A success answer that carries an ETag is kept with it, and the next request to the same
 * URL asks for it with If-None-Match, so an unchanged resource comes back through onCachedResult.
 */
public class AsyncHttpRequest {
    private static final String PREFS_NAME = "com.calbeno.xm.sdk.common.network.AsyncHttpRequest";
    /**
     * A stored key is the prefix plus the full URL, so two URLs that differ only in their query
     * string are cached apart.
     */
    private static final String ETAG_KEY_PREFIX = "etag:";
    private static final String BODY_KEY_PREFIX = "body:";
    private static final int TIMEOUT_MILLIS = 10000;

    private final Application application;
    private final RequestCallback callback;
    /**
     * Bound to the main looper explicitly, so the instance can be built on any thread and still
     * deliver on the main one.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AsyncHttpRequest(Application application, RequestCallback callback) {
        this.application = application;
        this.callback = callback;
    }

    /**
     * Returns at once; each call does its own cache lookup, so one instance can run several
     * requests.
     */
    public void execute(final String url) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                request(url);
            }
        });
    }

    private void request(String url) {
        // The cache is read fresh for every request; for a url X the keys are etag:X and body:X.
        SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String cachedEtag = prefs.getString(ETAG_KEY_PREFIX + url, null);
        String cachedBody = prefs.getString(BODY_KEY_PREFIX + url, null);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            // Turns off the platform's own HTTP cache, so the only conditional request is the one
            // built here.
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            // Both values are needed: an ETag without its body could draw a 304 with nothing to
            // replay.
            if (cachedEtag != null && cachedBody != null) {
                conn.setRequestProperty("If-None-Match", cachedEtag);
            }

            // getResponseCode connects and sends the request; an unknown host or a time-out throws
            // an IOException here.
            final int code = conn.getResponseCode();
            Logging.log(Logging.LogLevel.INFO, LogTags.NETWORK, String.format("GET %s returned %d", url, code));

            // The stored body is copied into a final local for the runnable, which runs later on
            // the main thread.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && cachedBody != null) {
                final String body = cachedBody;
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCachedResult(body);
                    }
                });
            } else if (code >= 200 && code < 300) {
                // The body is read in full on this worker thread, so the callback gets a complete
                // string.
                final String body = read(conn.getInputStream());
                String etag = conn.getHeaderField("ETag");
                SharedPreferences.Editor editor = prefs.edit();
                // A new ETag replaces both stored values; an answer without one drops them, so the
                // next request to this URL is unconditional.
                if (etag != null) {
                    editor.putString(ETAG_KEY_PREFIX + url, etag).putString(BODY_KEY_PREFIX + url, body);
                } else {
                    editor.remove(ETAG_KEY_PREFIX + url).remove(BODY_KEY_PREFIX + url);
                }
                // apply writes in the background; the callback does not wait for the store.
                editor.apply();
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(body);
                    }
                });
            } else {
                // Util.isHttpClientError picks CLIENT_ERROR. Every other non-success code is
                // SERVER_ERROR, and so is a 304 when no body is stored.
                fail(code, Util.isHttpClientError(code) ? RequestCallbackError.CLIENT_ERROR : RequestCallbackError.SERVER_ERROR);
            }
        } catch (MalformedURLException | IllegalArgumentException e) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.NETWORK, "Invalid URL: " + url, e);
            fail(-1, RequestCallbackError.CLIENT_ERROR);
        } catch (IOException e) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.NETWORK, "GET " + url + " failed: " + e.getMessage(), e);
            // -1 tells the callback that no HTTP status was received.
            fail(-1, RequestCallbackError.NETWORK_ERROR);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The parameters are final because the runnable captures them for the main thread.
     */
    private void fail(final int code, final RequestCallbackError error) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(code, error);
            }
        });
    }

    private void post(Runnable runnable) {
        // Every callback goes through here, so it runs on the main thread whatever thread made the
        // request.
        mainHandler.post(runnable);
    }

    private static String read(InputStream inputStream) throws IOException {
        // try-with-resources closes the passed stream once reading ends, also when a read throws.
        try (InputStream is = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
