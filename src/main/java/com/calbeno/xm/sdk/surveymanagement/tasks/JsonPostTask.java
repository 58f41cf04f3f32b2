package com.calbeno.xm.sdk.surveymanagement.tasks;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.storyEngine.tasks.HttpAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * This class utilizes the HttpAsync class to perform post requests for survey management
 */
public abstract class JsonPostTask extends HttpAsyncTask {

    /**
     * The main body of the request to send
     */
    String body;

    private HttpURLConnection openPostConnection(final String url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();

        // All request properties and the method must be set before getOutputStream(), which starts
        // the request.
        setCommonRequestProperties(urlConnection);

        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");

        OutputStream os = urlConnection.getOutputStream();

        // setBody must be called first, because the body is read here and encoded as UTF-8.
        byte[] input = getBody().getBytes("utf-8");

        os.write(input, 0, input.length);

        // Closing the stream completes the request body before the response code is read.
        os.close();
        return urlConnection;
    }

    /**
     * Setup a basic HTTP request by setting the method
     * @param url The target of the request
     */
    protected JsonPostTask(RequestMethod method, String url) {
        super(method, url);
    }

    /**
     * Sets the body of the structured message to send
     * @param body A json formatted string
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Sends the request body of the request to the target URL
     * @param url The target of the request
     */
    @Override
    protected Object doRequest(String url) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = openPostConnection(url);
            urlConnection.connect();

            final int status = urlConnection.getResponseCode();

            // A fixed locale keeps the formatted status digits independent of the device locale.
            Logging.log(Logging.LogLevel.INFO, LogTags.TRIGGER_CODE, String.format(Locale.CANADA,
                    "HTTP POST to %s returned code: %d", url, status));

            // The error stream is read whatever the status. For a successful response
            // HttpURLConnection has no error stream, so parseResponse gets a null map.
            Map responseBody = ErrorResponseParser.parseErrorResponse(urlConnection);
            return parseResponse(responseBody, status);
        } catch (final SocketTimeoutException e) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, String.format(Locale.CANADA,
                    "Attempted HTTP POST to: %s "  + "socket timed out", url));
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, e.getMessage(), e);
            // The failure is stored in thrown and the method falls through to return null.
            thrown = e;
        } catch (final IOException e) {
            e.printStackTrace();
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, String.format(Locale.CANADA,
                   "Attempted HTTP POST to: %s", url));
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, e.getMessage(), e);
            thrown = e;
        } finally {
            if (urlConnection != null) {
                // Disconnects on every path, including failures after the connection was opened.
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Converts the server API response into a result
     * @param responseBody A map retrieved from the server
     * @param statusCode an integer representing the status of the response
     * @return Object representing the server response
     */
    protected abstract Object parseResponse(final Map responseBody, final int statusCode);

    /**
     * The raw data from the stream expected to be converted to a map
     * @param inputStream The input stream from the server
     * @param status an integer representing the status of the response
     * @return always null
     */
    @Override
    protected Object processResponse(InputStream inputStream, final int status) {
        // Responses are handled in doRequest through parseResponse, so this always returns null.
        return null;
    }

    /**
     * Getter for the body of the request
     * @return a JsonString
     */
    private String getBody() {
        return body;
    }

}
