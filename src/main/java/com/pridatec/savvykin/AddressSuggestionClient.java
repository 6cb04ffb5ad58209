/*
 * Looks up address suggestions for typed text and returns up to ten cleaned, de-duplicated lines
 * through a callback on the main thread. Each search bumps a generation counter and queues work on
 * a single background thread. Both the work and its delivery compare against that counter, so only
 * the latest search reaches the callback. A search checks a disk cache keyed by the lowercased
 * query, then asks the platform Geocoder. It tops up from the U.S. Census Geocoder when fewer than
 * ten lines were found and the query looks like a street address. Non-empty results are cached,
 * and close bumps the generation and stops the executor.
 */
package com.pridatec.savvykin;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AddressSuggestionClient {
    interface Callback {
        /**
         * values may be empty; source names where the lines came from and is empty on error; issue
         * is a user message or null.
         */
        void complete(List<String> values, String source, String issue);
    }

    private static final String USER_AGENT =
            "JustMyPick-Android/0.31 (SampleWorks)";
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms, passed to the cache read as the allowed age of a saved
     * entry.
     */
    private static final long CACHE_AGE_MS = 12L * 60L * 60L * 1000L;

    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AppDiskCache cache;
    /**
     * Volatile so the background check in runSearch and the main-thread check in deliver see
     * increments made by search and close.
     */
    private volatile int generation;

    AddressSuggestionClient(Context context) {
        // Keeps the application context rather than the caller's, so the client does not hold an
        // activity; the cache gets a 2 × 1024 × 1024-byte size.
        this.context = context.getApplicationContext();
        this.cache = new AppDiskCache(this.context, "address_suggestions", 2 * 1024 * 1024);
    }

    void search(String rawQuery, Callback callback) {
        final String query = rawQuery == null ? "" : rawQuery.trim();
        // Typing "12", "12 M" and "12 Ma" quickly queues requests 1, 2 and 3; only request 3 can
        // reach the callback.
        final int request = ++generation;
        executor.execute(() -> runSearch(request, query, callback));
    }

    private void runSearch(int request, String query, Callback callback) {
        // A newer search has started; skip this stale one.
        if (request != generation) return;
        try {
            // Lowercased with Locale.US, so "12 Main St" and "12 MAIN ST" share one cache entry.
            String key = "address:" + query.toLowerCase(Locale.US);
            String cachedText = cache.readText(key, CACHE_AGE_MS, 96 * 1024);
            if (cachedText != null) {
                List<String> cached = parseCached(cachedText);
                // An empty or unparsable cached array falls through to a live lookup instead of
                // returning nothing.
                if (!cached.isEmpty()) { post(request, callback, cached, "saved address results", null); return; }
            }
            LinkedHashSet<String> results = new LinkedHashSet<>();
            addDeviceSuggestions(query, results);
            String source;
            // Four device lines plus three Census lines give the combined source. Zero device
            // lines plus two Census lines give the Census source alone. If Census adds nothing,
            // the device source is named even when the list is empty.
            if (results.size() >= 10) source = "your device address service";
            else {
                int beforeCensus = results.size();
                addCensusSuggestions(query, results);
                source = results.size() > beforeCensus
                        ? (beforeCensus == 0 ? "U.S. Census Geocoder" : "your device address service and U.S. Census Geocoder")
                        : "your device address service";
            }
            List<String> trimmed = new ArrayList<>(results);
            // LinkedHashSet keeps first-seen order, so device lines win over Census lines when
            // cutting to ten.
            if (trimmed.size() > 10) trimmed = new ArrayList<>(trimmed.subList(0, 10));
            // Empty results are not cached, so a later search for the same text tries the live
            // services again.
            if (!trimmed.isEmpty()) cache.writeText(key, toJson(trimmed));
            String issue = trimmed.isEmpty()
                    ? "No address match yet. Keep typing the street, city, state, and ZIP."
                    : null;
            post(request, callback, trimmed, source, issue);
        } catch (Exception ignored) {
            post(request, callback, new ArrayList<>(), "",
                    "Address suggestions are temporarily unavailable. You can still type the complete address.");
        }
    }

    private void addDeviceSuggestions(String query, LinkedHashSet<String> results) {
        if (!Geocoder.isPresent()) return;
        try {
            // Asks for at most ten matches in the US locale; Geocoder errors are swallowed so the
            // Census lookup can still run.
            List<Address> addresses = new Geocoder(context, Locale.US).getFromLocationName(query, 10);
            if (addresses == null) return;
            for (Address address : addresses) {
                if (address == null) continue;
                // Prefers the first ready-made address line and builds one from parts only when
                // the Address has none (index -1).
                String line = address.getMaxAddressLineIndex() >= 0
                        ? address.getAddressLine(0)
                        : formatAddress(address);
                add(results, line);
                if (results.size() == 10) return;
            }
        } catch (Exception ignored) { }
    }

    private void addCensusSuggestions(String query, LinkedHashSet<String> results) {
        // Skips the web lookup for queries under eight characters or without a digit: "Main
        // Street" and "12 Main" (7 characters) both stop here.
        if (query.length() < 8 || !containsDigit(query)) return;
        HttpURLConnection connection = null;
        try {
            String encoded = URLEncoder.encode(query, StandardCharsets.UTF_8.toString());
            URL url = new URL("https://geocoding.geo.census.gov/geocoder/locations/onelineaddress"
                    + "?benchmark=Public_AR_Current&format=json&address=" + encoded);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int status = connection.getResponseCode();
            // A non-2xx status adds nothing and leaves the device results as they are.
            if (status < 200 || status >= 300) return;
            JSONObject root = new JSONObject(read(connection.getInputStream(), 128 * 1024));
            // A response without a "result" object throws here; the catch swallows it and the
            // results stay unchanged.
            JSONArray matches = root.optJSONObject("result").optJSONArray("addressMatches");
            if (matches == null) return;
            for (int index = 0; index < matches.length() && results.size() < 10; index++) {
                JSONObject match = matches.optJSONObject(index);
                if (match != null) add(results, match.optString("matchedAddress"));
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * "12", "Main St", "Springfield", "IL" and "62701" give "12 Main St, Springfield, IL, 62701";
     * null parts are dropped, and a missing number leaves just the street.
     */
    private static String formatAddress(Address address) {
        List<String> parts = new ArrayList<>();
        String line = (address.getSubThoroughfare() == null ? "" : address.getSubThoroughfare() + " ")
                + (address.getThoroughfare() == null ? "" : address.getThoroughfare());
        line = line.trim();
        if (!line.isEmpty()) parts.add(line);
        if (address.getLocality() != null) parts.add(address.getLocality());
        if (address.getAdminArea() != null) parts.add(address.getAdminArea());
        if (address.getPostalCode() != null) parts.add(address.getPostalCode());
        return String.join(", ", parts);
    }

    private static boolean containsDigit(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isDigit(value.charAt(index))) return true;
        }
        return false;
    }

    private static void add(LinkedHashSet<String> results, String value) {
        if (value == null) return;
        // Collapses runs of whitespace to one space, so "12  Main\nSt" and "12 Main St" count as
        // the same entry in the set.
        String clean = value.replaceAll("\\s+", " ").trim();
        if (!clean.isEmpty()) results.add(clean);
    }

    private static void add(List<String> results, String value) {
        if (value == null) return;
        String clean = value.replaceAll("\\s+", " ").trim();
        // A List does not de-duplicate, so this overload checks contains before adding.
        if (!clean.isEmpty() && !results.contains(clean)) results.add(clean);
    }

    private static String toJson(List<String> values) {
        JSONArray array = new JSONArray();
        for (String value : values) array.put(value);
        return array.toString();
    }

    /**
     * Text that is not a JSON array yields an empty list, which makes runSearch do a live lookup;
     * at most ten values are kept.
     */
    private static List<String> parseCached(String text) {
        List<String> values = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(text);
            for (int index = 0; index < array.length() && values.size() < 10; index++) {
                add(values, array.optString(index));
            }
        } catch (Exception ignored) { }
        return values;
    }

    /**
     * Reads 4096-character chunks and throws once the total would pass maxCharacters, e.g. more
     * than 131072 characters for a Census response.
     */
    private static String read(InputStream stream, int maxCharacters) throws Exception {
        if (stream == null) return "{}";
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                if (result.length() + count > maxCharacters) {
                    throw new IllegalStateException("Address response was too large.");
                }
                result.append(buffer, 0, count);
            }
        }
        return result.toString();
    }

    private void post(int request, Callback callback, List<String> values, String source, String issue) {
        main.post(() -> deliver(request, callback, values, source, issue));
    }

    /**
     * Runs on the main thread and drops the result if a newer search or close changed the
     * generation after the background work finished.
     */
    private void deliver(int request, Callback callback, List values, String source, String issue) {
        if (request == generation) {
            callback.complete((List<String>) values, source, issue);
        }
    }

    /**
     * Bumping the generation first makes any result already posted to the main thread be
     * discarded; shutdownNow interrupts a running lookup.
     */
    void close() { generation++; executor.shutdownNow(); }
}
