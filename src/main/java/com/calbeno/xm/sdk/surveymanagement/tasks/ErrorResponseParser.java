package com.calbeno.xm.sdk.surveymanagement.tasks;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Map;

abstract class ErrorResponseParser {

    /**
     * Returns the server API error response as a map
     * @param httpURLConnection The connection for the outgoing request
     */
     static Map parseErrorResponse(HttpURLConnection httpURLConnection) {
        // Any failure, such as a missing error stream or invalid JSON, returns null instead of
        // throwing.
        Map map = null;
        try {
            String data = readStream(httpURLConnection.getErrorStream());
            Gson gson = new Gson();
            // Expects a flat JSON object that maps strings to strings.
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            map = gson.fromJson(data,type);
        } catch (Exception ex) {
            return null;
        }
        return map;
     }

    /**
     * Parses response stream data into a string format
     * @param in The input stream containing the data
     */
    private static String readStream(InputStream in) throws IOException {
        // Uses the default charset. Line breaks are dropped, which does not affect JSON parsing.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder result = new StringBuilder();
        String line = "";
        while((line = reader.readLine()) != null) {
            result.append(line);
        }
        reader.close();
        return result.toString();
    }
}
