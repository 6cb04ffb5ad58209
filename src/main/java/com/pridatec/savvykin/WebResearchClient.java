/*
 * Posts a shopping query, a location and a list of retailer names as JSON to a listings endpoint,
 * and hands the parsed answer back through a callback. search queues the work on one background
 * thread, so requests run one at a time in call order. doSearch builds and sends the request,
 * parses the reply and reports back on the main thread, either with results and a null error or
 * with empty values and a fixed error text. After close, search throws, because the executor
 * rejects new tasks.
 */
package com.pridatec.savvykin;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebResearchClient {
    /**
     * On success error is null. On any failure answer and checkedAt are empty, sources is an empty
     * list, verified is false and error holds a fixed message.
     */
    interface Callback { void complete(String answer, String checkedAt, List<Source> sources, boolean verified, String error); }
    static final class Source { final String title, url;
        /**
         * A missing title falls back to a generic label and a missing url to an empty string, so
         * neither field ends up null.
         */
        Source(JSONObject object) { title = object.optString("title", "Retailer source"); url = object.optString("url"); } }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String baseUrl;

    /**
     * Appending the slash lets the endpoint path be joined directly, so a base with or without a
     * trailing slash yields the same request address.
     */
    WebResearchClient(String baseUrl) { this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/"; }
    void search(String query, String location, List<String> retailers, Callback callback) {
        executor.execute(() -> doSearch(retailers, query, location, callback));
    }

    private void doSearch(List retailers, String query, String location, Callback callback) {
        HttpURLConnection connection = null;
        try {
            // Each retailer is converted with String.valueOf, so a null element is sent as the
            // text null rather than causing a failure.
            JSONArray selectedRetailers = new JSONArray(); for (Object retailer : retailers) selectedRetailers.put(String.valueOf(retailer));
            // A null query is sent as empty. Otherwise the query is trimmed and cut to 180
            // characters, so a 200-character query sends only its first 180.
            String safeQuery = query == null ? "" : query.trim(); JSONObject body = new JSONObject()
                    .put("query", safeQuery.substring(0, Math.min(180, safeQuery.length()))).put("location", location).put("retailers", selectedRetailers);
            connection = (HttpURLConnection) new URL(baseUrl + "v1/web-listings").openConnection();
            connection.setRequestMethod("POST"); connection.setConnectTimeout(5000); connection.setReadTimeout(42000); connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "JustMyPick-Android/0.35");
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            // Non-2xx replies carry their body on the error stream. read turns a missing stream
            // into an empty JSON object, so the parse below still succeeds.
            int status = connection.getResponseCode(); String response = read(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject payload = new JSONObject(response);
            // The exception thrown here lands in the catch below, which reports its own fixed
            // text, so the server's error message does not reach the callback.
            if (status < 200 || status >= 300) throw new IllegalStateException(payload.optString("error", "Current web listings are unavailable."));
            List<Source> sources = new ArrayList<>(); JSONArray entries = payload.optJSONArray("sources"); if (entries != null) for (int i = 0; i < entries.length(); i++) sources.add(new Source(entries.getJSONObject(i)));
            // Missing fields default to a stock answer, an empty timestamp and verified false.
            String answer = payload.optString("answer", "No current public listing was verified."); String checkedAt = payload.optString("checkedAt"); boolean verified = payload.optBoolean("verified", false);
            main.post(() -> callback.complete(answer, checkedAt, sources, verified, null));
        } catch (Exception exception) { main.post(() -> callback.complete("", "", new ArrayList<>(), false, "Live store checks are temporarily unavailable.")); }
        finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * shutdownNow interrupts a running request and discards queued ones, whose callbacks therefore
     * never fire.
     */
    void close() { executor.shutdownNow(); }

    private static String read(InputStream stream) throws Exception {
        if (stream == null) return "{}";
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            // Lines are joined without separators, and the JSON parse does not need the lost line
            // breaks.
            String line; while ((line = reader.readLine()) != null) result.append(line);
        }
        return result.toString();
    }
}
