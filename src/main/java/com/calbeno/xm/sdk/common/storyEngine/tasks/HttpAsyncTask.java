/*
 * Runs one HTTP GET or POST request off the main thread and hands the result to a callback.
 * Parameters queued with addParameter are form-encoded into the query string for GET or into the
 * body for POST. doInBackground names the thread and calls doRequest, which opens the connection,
 * applies shared timeouts and the User-Agent, and passes the response stream to the subclass's
 * processResponse. A null result or a caught IOException is then reported through onFailure in
 * onPostExecute, and anything else through onComplete.
 */
package com.calbeno.xm.sdk.common.storyEngine.tasks;

import android.os.AsyncTask;
import android.util.Pair;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.utils.Util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * AsyncTask that performs an HTTP GET or POST request and hands the response to a subclass.
 */
public abstract class HttpAsyncTask<T> extends AsyncTask<String, Void, T> {

    public enum RequestMethod {
        POST("POST"),
        GET("GET");

        RequestMethod(String method) {
            this.method = method;
        }

        String method;
    }

    public interface AsyncCallback<T> {
        void onComplete(T response);
        void onFailure(Throwable t);
    }

    /**
     * Holds the last IOException caught in doRequest, so onPostExecute can pass it to onFailure;
     * it stays null if processResponse itself returned null.
     */
    protected Throwable thrown;

    protected RequestMethod requestMethod;

    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects.
     */
    public static final int CONNECT_TIMEOUT = 5000;
    private static final int SOCKET_TIMEOUT = 5000;

    /**
     * Read on the background thread by getDataString, so every addParameter call must come before
     * execute.
     */
    List<Pair<String,String>> params = new ArrayList<Pair<String, String>>();

    private AsyncCallback<T> callback;
    private String userAgent;

    protected HttpAsyncTask(RequestMethod requestMethod, String userAgent) {
        this.userAgent = userAgent;
        this.requestMethod = requestMethod;
    }

    private HttpURLConnection connectionForGetRequest(String urlString) throws IOException {
        // The encoded pairs are appended as-is with no separator, so urlString must already end
        // where a query may start; with no parameters the URL is unchanged.
        String completeUrl = urlString + getDataString();
        URL url = new URL(completeUrl); // added params to url

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        setCommonRequestProperties(conn);
        return conn;
    }

    private HttpURLConnection connectionForPostRequest(String urlString) throws IOException {

        String postParams = getDataString();
        // URLEncoder output is pure ASCII, so this character count equals the UTF-8 byte count
        // sent as Content-Length.
        int dataLength = postParams.length();
        URL url = new URL(urlString);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        setCommonRequestProperties(conn);
        conn.setDoOutput( true );
        conn.setInstanceFollowRedirects( false );
        conn.setRequestMethod("POST");
        conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty( "charset", "utf-8");
        conn.setRequestProperty( "Content-Length", Integer.toString( dataLength));

        // Getting the output stream connects implicitly, so all request properties must be set
        // before this point; the body is fully written before doRequest calls connect.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, StandardCharsets.UTF_8));
        writer.write(postParams);
        writer.flush();
        writer.close();
        os.close();

        return conn;
    }

    /**
     * Joins the pairs in insertion order with '&', encoding names and values, e.g. [("a","x
     * y"),("b","1")] gives "a=x+y&b=1"; an empty list gives "".
     */
    private String getDataString() throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Pair<String, String> entry : params) {

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.second, "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Do the actual work of requesting.
     */
    protected T doRequest(String url) {
        HttpURLConnection conn = null;
        try {
            switch(requestMethod) {
                case POST:
                    conn = connectionForPostRequest(url);
                    break;
                case GET:
                    conn = connectionForGetRequest(url);
                    break;
                default:
                    conn = null;
                    break;
            }
            conn.connect();
            // HttpURLConnection throws an IOException here for response codes of 400 or more, so
            // such responses go to the catch blocks and processResponse only sees lower codes.
            InputStream is = conn.getInputStream();

            Logging.log(Logging.LogLevel.INFO, LogTags.TRIGGER_CODE, String.format(Locale.CANADA, "HTTP GET to %s returned code: %d", url, conn.getResponseCode()));

            return processResponse(is, conn.getResponseCode());

        } catch(SocketTimeoutException e) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, String.format(Locale.CANADA, "Attempted HTTP GET to: %s socket timed out", url));
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, e.getMessage(), e);

            thrown = e;

        } catch(IOException e) {
            e.printStackTrace();

            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, String.format(Locale.CANADA, "Attempted HTTP GET to: %s", url));
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, e.getMessage(), e);

            thrown = e;
        } finally {
            // Runs on success too, after processResponse has returned, so the subclass must finish
            // reading the stream inside processResponse.
            if(conn != null) { conn.disconnect(); }
        }

        return null;
    }


    public AsyncCallback<T> getCallback() {
        return callback;
    }

    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    /**
     * Runs on the main thread after doInBackground; if no callback is set the result is dropped
     * silently.
     */
    @Override
    protected void onPostExecute(T response) {
        super.onPostExecute(response);

        if(callback != null) {
            if (response != null) {
                callback.onComplete(response);
                return;
            }

            // thrown may be null here when processResponse returned null without any exception.
            callback.onFailure(thrown);
        }
    }

    public void addParameter(String paramName, String param) {
        params.add(new Pair<String, String>(paramName, param));
    }

    protected abstract T processResponse(InputStream inputStream, int code);

    public void setCallback(AsyncCallback<T> callback) {
        this.callback = callback;
    }

    protected void setCommonRequestProperties(HttpURLConnection conn) {
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(SOCKET_TIMEOUT);
        conn.setRequestProperty("User-Agent", userAgent);
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    @Override
    protected T doInBackground(String... params) {
        // Name the thread after the class and the tail of the URL
        Thread current = Thread.currentThread();
        // Keeps only the last 30 characters of the URL: a 100-character URL contributes characters
        // 70 to 99, and a shorter one is used whole.
        current.setName(getClass().getSimpleName() + ":" + params[0].substring(Math.max(0, params[0].length() - 30), params[0].length()));

        Util.setGlobalThreadStatsTag();

        // Only the first argument is used; any further URLs are ignored.
        return doRequest(params[0]);
    }

}
