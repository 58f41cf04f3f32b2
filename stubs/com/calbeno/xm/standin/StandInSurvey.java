/* Stand-in for the maker's survey server (not available here): the survey page and its thank-you
 * page, served by StandInServer under the survey path of endpoints.properties (production
 * environment). */
package com.calbeno.xm.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * GET /survey[/...]?params: a survey page whose form echoes the
 * parameters as hidden fields and submits (GET) to the same path plus "/thankyou".
 * GET .../thankyou?params: the thank-you page; it names the survey (its "sid" parameter, else the
 * path before "/thankyou"), echoes the parameters and carries the hidden CurrentPageId "submit".
 */
final class StandInSurvey implements HttpHandler {
    static void register(HttpServer server) {
        server.createContext("/survey", new StandInSurvey());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "Method not allowed");
                return;
            }
            StringBuilder fields = new StringBuilder();
            String sid = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (name.equals("sid")) sid = value;
                fields.append("<input type=\"hidden\" name=\"").append(escape(name)).append("\" value=\"").append(escape(value)).append("\">\n");
            }
            if (path.endsWith("/thankyou")) {
                String survey = sid != null ? sid : path.substring(0, path.length() - "/thankyou".length());
                send(exchange, 200, "<html><head><title>Thank you</title></head><body>\n<h1>Thank you for completing survey "
                        + escape(survey) + "</h1>\n<form>" + fields
                        + "<input type=\"hidden\" id=\"CurrentPageId\" name=\"CurrentPageId\" value=\"submit\">\n</form></body></html>");
            } else {
                String action = path.endsWith("/") ? path + "thankyou" : path + "/thankyou";
                send(exchange, 200, "<html><head><title>Survey " + escape(sid != null ? sid : path) + "</title></head><body>\n<form method=\"get\" action=\""
                        + escape(action) + "\">\n" + fields
                        + "<label>How was it? <input type=\"text\" name=\"answer\"></label>\n<input type=\"submit\" value=\"Submit\">\n</form></body></html>");
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
