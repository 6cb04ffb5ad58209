/*
 * Turns a typed address into coordinates and gathers up to thirty nearby stores for it, off the
 * main thread. searchAddress queues a job on one background thread. findStores geocodes the
 * address by trying the disk cache, the platform Geocoder, the Census one-line geocoder and then
 * Nominatim, in that order. queryStores then checks the store cache, merges Nominatim search hits
 * and Overpass results into one list through a shared dedupe set, sorts it by straight-line miles,
 * trims it and caches it. The outcome is posted to the Callback on the main looper, together with
 * the coordinates and either a message or null.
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds stores near an address. Geocoding tries the platform geocoder, then the
 * Census and Nominatim services; stores come from the live Nominatim and
 * Overpass directories, with results cached on disk.
 */
final class NearbyStoreClient {
    /**
     * Upper bound on returned stores. closestStores enforces it after a fresh query, and
     * decodeStores enforces it when reading the cache.
     */
    static final int MAX_NEARBY_STORES = 30;
    /**
     * A geocoded point is reused for seven days.
     */
    private static final long GEOCODE_CACHE_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * A store list for the same rounded point and radius is reused for six hours, so a repeat
     * search in that window skips the network.
     */
    private static final long STORE_CACHE_AGE_MS = 6L * 60L * 60L * 1000L;
    /**
     * Identifying header sent by both requestGet and requestPost.
     */
    private static final String USER_AGENT =
            "JustMyPick-Android/0.31 (ExampleStudio; nearby-store search)";
    /**
     * Overpass mirrors, tried in order by addOverpassStores. A later one is used when an earlier
     * one fails, has no elements array, or returns an empty one.
     */
    private static final String[] OVERPASS_ENDPOINTS = {
            "https://overpass-api.de/api/interpreter",
            "https://overpass.maprva.org/api/interpreter"
    };

    /**
     * Called once per search on the main thread. On success the message is null. On failure the
     * list is empty and the message explains why, and the coordinates are 0,0 when geocoding
     * itself failed.
     */
    interface Callback {
        void onComplete(List<StoreResult> stores, double latitude, double longitude, String message);
    }

    /**
     * Immutable store row. Each shorter constructor fills defaults for provider, map link, drive
     * estimate, metric label and website, and chains into the twelve-argument constructor.
     */
    static final class StoreResult {
        final String sourceId;
        final String name;
        final String address;
        final String hours;
        final double latitude;
        final double longitude;
        final double miles;
        /**
         * Boxed so it can be null. toJson then omits the key, and fromJson re-estimates the value
         * from miles.
         */
        final Integer driveMinutes;
        final String travelMetric;
        final String provider;
        final String mapUrl;
        final String websiteUrl;

        StoreResult(String sourceId, String name, String address, String hours,
                    double latitude, double longitude, double miles) {
            // A sourceId with the demo: prefix is labelled Demo. Any other id is attributed to
            // OpenStreetMap, with an empty map link and an empty website.
            this(sourceId, name, address, hours, latitude, longitude, miles,
                    sourceId.startsWith("demo:") ? "Demo" : "OpenStreetMap", "",
                    estimatedDriveMinutes(miles), "Estimated from straight-line distance", "");
        }

        StoreResult(String sourceId, String name, String address, String hours,
                    double latitude, double longitude, double miles,
                    String provider, String mapUrl) {
            this(sourceId, name, address, hours, latitude, longitude, miles,
                    provider, mapUrl, estimatedDriveMinutes(miles),
                    "Estimated from straight-line distance", "");
        }

        StoreResult(String sourceId, String name, String address, String hours,
                    double latitude, double longitude, double miles,
                    String provider, String mapUrl, Integer driveMinutes,
                    String travelMetric) {
            this(sourceId, name, address, hours, latitude, longitude, miles,
                    provider, mapUrl, driveMinutes, travelMetric, "");
        }

        StoreResult(String sourceId, String name, String address, String hours,
                    double latitude, double longitude, double miles,
                    String provider, String mapUrl, Integer driveMinutes,
                    String travelMetric, String websiteUrl) {
            this.sourceId = sourceId; this.name = name; this.address = address;
            this.hours = hours; this.latitude = latitude; this.longitude = longitude;
            this.miles = miles; this.driveMinutes = driveMinutes;
            this.travelMetric = travelMetric; this.provider = provider;
            this.mapUrl = mapUrl; this.websiteUrl = websiteUrl;
        }

        /**
         * Builds the cache form of a row. A put failure, such as the exception JSONObject throws
         * for a NaN or infinite double, is swallowed. The chain stops there, so later keys may be
         * missing.
         */
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("sourceId", sourceId).put("name", name)
                        .put("address", address).put("hours", hours)
                        .put("latitude", latitude).put("longitude", longitude)
                        .put("miles", miles);
                if (driveMinutes != null) o.put("driveMinutes", driveMinutes);
                o.put("travelMetric", travelMetric).put("provider", provider)
                        .put("mapUrl", mapUrl).put("websiteUrl", websiteUrl);
            } catch (Exception ignored) {}
            return o;
        }

        /**
         * Same shape as toJson, so persisted rows round-trip through fromJson.
         */
        JSONObject toPersistenceJson() { return toJson(); }

        /**
         * Rebuilds a row from toJson output, with placeholder text for absent strings. A stored
         * drive time is clamped to at least 1 minute; if none is stored, it is re-estimated from
         * miles. The website is re-checked through safeWebsite.
         */
        static StoreResult fromJson(JSONObject o) {
            String source = o.optString("sourceId");
            Integer drive = o.has("driveMinutes") && !o.isNull("driveMinutes")
                    ? Math.max(1, o.optInt("driveMinutes"))
                    : estimatedDriveMinutes(o.optDouble("miles"));
            return new StoreResult(source,
                    o.optString("name", "Unnamed grocery store"),
                    o.optString("address", "Address not listed"),
                    o.optString("hours", "Hours not listed"),
                    o.optDouble("latitude"), o.optDouble("longitude"),
                    o.optDouble("miles"), o.optString("provider", "OpenStreetMap"),
                    o.optString("mapUrl"), drive,
                    o.optString("travelMetric", "Estimated from straight-line distance"),
                    safeWebsite(o.optString("websiteUrl")));
        }
    }

    private final Context context;
    private final AppDiskCache cache;
    /**
     * Single thread, so searches run one at a time in submission order, and this client's cache
     * reads and writes all happen on it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Carries callback results back to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    NearbyStoreClient(Context context, String ignoredWebBaseUrl) {
        // Holds the application context rather than whatever context was passed in.
        this.context = context.getApplicationContext();
        // One on-disk cache, capped at 3 MiB, shared by the geocode: and stores: entries.
        this.cache = new AppDiskCache(this.context, "nearby_directory", 3L * 1024L * 1024L);
    }

    void searchAddress(String address, int radiusMiles, Callback callback) {
        // Returns at once and the callback fires later. After close, the executor rejects new work
        // and execute throws.
        executor.execute(() -> findStores(address, callback, radiusMiles));
    }

    /**
     * The two stages fail differently. A geocode failure reports 0,0 plus the error text or a
     * prompt for a fuller address. A store failure still reports the found coordinates with a
     * fixed connectivity message.
     */
    private void findStores(String address, Callback callback, int radiusMiles) {
        // Final array so the lambdas posted below can capture the coordinates.
        final double[] point;
        try { point = geocode(address); }
        catch (Exception error) {
            // The exception's own message is preferred when present, for example the "not found"
            // text thrown by geocode.
            String message = safeMessage(error, "That address could not be located. Add city, state, and ZIP, then try again.");
            main.post(() -> callback.onComplete(Collections.emptyList(), 0, 0, message));
            return;
        }
        try {
            List<StoreResult> stores = queryStores(point[0], point[1], radiusMiles);
            main.post(() -> callback.onComplete(stores, point[0], point[1], null));
        } catch (Exception error) {
            try {
                // Unlike the geocode branch, the underlying error text is replaced here by a fixed
                // message.
                main.post(() -> callback.onComplete(Collections.emptyList(), point[0], point[1],
                        "Your address was found, but the live store directories could not respond. "
                                + "Check the internet connection and tap Find the nearest stores again."));
            } catch (Exception ignored) {}
        }
    }

    private double[] geocode(String address) throws Exception {
        // The key is trimmed and lowercased, so " 1 Main St " and "1 main st" share an entry,
        // while differences in inner spacing or punctuation still give separate keys.
        String cacheKey = "geocode:" + address.trim().toLowerCase(Locale.US);
        // A cached point that fails to parse is ignored, and the lookup continues with the
        // services below.
        String cached = cache.readText(cacheKey, GEOCODE_CACHE_AGE_MS, 8_192);
        if (cached != null) {
            try {
                JSONObject point = new JSONObject(cached);
                return new double[] {point.getDouble("latitude"), point.getDouble("longitude")};
            } catch (Exception ignored) {}
        }
        try {
            // Any exception or empty result from the platform geocoder just moves on to the next
            // service.
            Geocoder geocoder = new Geocoder(context, Locale.US);
            List<Address> matches = geocoder.getFromLocationName(address, 1);
            if (matches != null && !matches.isEmpty()) {
                Address value = matches.get(0);
                // validCoordinate also rejects exactly 0,0, so that answer counts as no match.
                if (validCoordinate(value.getLatitude(), value.getLongitude()))
                    return cacheGeocode(cacheKey, value.getLatitude(), value.getLongitude());
            }
        } catch (Exception ignored) {}
        try {
            String encoded = URLEncoder.encode(address, StandardCharsets.UTF_8.toString());
            // In the Census response x is longitude and y is latitude. Only the first address
            // match is read, and a missing coordinate becomes NaN and fails validation.
            JSONObject census = requestObject("https://geocoding.geo.census.gov/geocoder/locations/onelineaddress"
                    + "?benchmark=Public_AR_Current&format=json&address=" + encoded, "Address service");
            JSONObject result = census.optJSONObject("result");
            JSONArray matches = result == null ? null : result.optJSONArray("addressMatches");
            JSONObject match = matches == null ? null : matches.optJSONObject(0);
            JSONObject coordinates = match == null ? null : match.optJSONObject("coordinates");
            if (coordinates != null) {
                double latitude = coordinates.optDouble("y", Double.NaN);
                double longitude = coordinates.optDouble("x", Double.NaN);
                if (validCoordinate(latitude, longitude))
                    return cacheGeocode(cacheKey, latitude, longitude);
            }
        } catch (Exception ignored) {}
        // Last resort, limited to US results. Unlike the earlier stages, its errors are not caught
        // here, so a network or parse failure reaches findStores as the geocode error.
        String encoded = URLEncoder.encode(address, StandardCharsets.UTF_8.toString());
        JSONArray nominatim = requestArray("https://nominatim.openstreetmap.org/search"
                + "?format=jsonv2&countrycodes=us&limit=1&q=" + encoded, "Address service");
        JSONObject top = nominatim.optJSONObject(0);
        // An empty array means Nominatim found no match.
        if (top == null) throw new IllegalStateException("That home address was not found.");
        // Nominatim returns lat and lon as strings. A missing key or a non-numeric value throws
        // and ends the geocode.
        double latitude = Double.parseDouble(top.getString("lat"));
        double longitude = Double.parseDouble(top.getString("lon"));
        if (!validCoordinate(latitude, longitude))
            throw new IllegalStateException("That home address was not found.");
        return cacheGeocode(cacheKey, latitude, longitude);
    }

    /**
     * Writes the point to the cache as a small JSON object. A failed write is ignored because the
     * coordinates are returned either way.
     */
    private double[] cacheGeocode(String key, double latitude, double longitude) {
        JSONObject point = new JSONObject();
        try { point.put("latitude", latitude).put("longitude", longitude); cache.writeText(key, point.toString()); }
        catch (Exception ignored) {}
        return new double[] {latitude, longitude};
    }

    /**
     * The key rounds the point to four decimals and uses the clamped radius in metres. So 38.90001
     * and 38.90004 searched at 5 miles share a key ending in 38.9000, the rounded longitude, and
     * 8045.
     */
    private List<StoreResult> queryStores(double lat, double lon, int radiusMiles) throws Exception {
        String key = String.format(Locale.US, "stores:v5:%.4f:%.4f:%d", lat, lon, radiusMeters(radiusMiles));
        String cached = cache.readText(key, STORE_CACHE_AGE_MS, 131_072);
        if (cached != null) {
            // A cached list that fails to parse falls through to a fresh query.
            try { return decodeStores(cached); } catch (Exception ignored) {}
        }
        // seen holds storeDedupe keys across both sources. Nominatim runs first, so its entry wins
        // over an Overpass feature with the same name in the same rounded cell.
        List<StoreResult> stores = new ArrayList<>(); Set<String> seen = new HashSet<>();
        // Only the most recent source failure is kept. An error is thrown only when the merged
        // list is empty and at least one source threw; if both succeed with nothing, an empty list
        // is returned.
        Exception last = null;
        try { addNominatimStores(stores, seen, lat, lon, radiusMiles); }
        catch (Exception error) { last = error; }
        try { addOverpassStores(stores, seen, lat, lon, radiusMiles); }
        catch (Exception error) { last = error; }
        if (stores.isEmpty() && last != null)
            throw new IllegalStateException(safeMessage(last, "Live store directory unavailable."));
        List<StoreResult> result = closestStores(stores);
        // Empty results are not cached, so an area with no stores is queried again next time.
        if (!result.isEmpty()) cache.writeText(key, encodeStores(result));
        return result;
    }

    private void addOverpassStores(List<StoreResult> stores, Set<String> seen,
                                   double lat, double lon, int radiusMiles) throws Exception {
        // The query radius is clamped to 1–25 miles, but the distance filter below compares
        // against the unclamped radiusMiles.
        int radiusMeters = radiusMeters(radiusMiles);
        String around = "(around:" + radiusMeters + "," + lat + "," + lon + ")";
        // Overpass QL union of four sets: grocery-type shops of any name, certain general-retail
        // shop types only when the name matches the listed chains (case-insensitive), pharmacies
        // with matching names, and marketplaces. out center gives ways and relations a centre
        // point.
        String query = "[out:json][timeout:12];(" +
                "nwr" + around + "[\"shop\"~\"^(supermarket|grocery|wholesale|hypermarket)$\"];" +
                "nwr" + around + "[\"shop\"~\"^(department_store|discount|variety_store|chemist|convenience|general|hardware|doityourself)$\"][\"name\"~\"Walmart|Target|Costco|CVS|Safeway|Lotte|H.?Mart|Food Lion|BJ.?s|Giant|Gran Mart|Shoppers|Publix|Buc.?ee.?s|Aldi|Lidl|Whole Foods|Wegmans|Kroger|Harris Teeter|Trader Joe.?s|Sam.?s Club|ShopRite|Stop.?Shop|Walgreens|Rite Aid|Lowe.?s|Home Depot|Menards|Ace Hardware|True Value|7.?Eleven|Wawa|Sheetz|QuickChek|Circle K|Royal Farms\",i];" +
                "nwr" + around + "[\"amenity\"=\"pharmacy\"][\"name\"~\"CVS|Walgreens|Rite Aid\",i];" +
                "nwr" + around + "[\"amenity\"=\"marketplace\"];" +
                ");out center tags;";
        JSONObject root = null; Exception last = null;
        // A response with an elements array becomes root. The loop stops at the first non-empty
        // one, so an empty answer is kept only if no later mirror does better.
        for (String endpoint : OVERPASS_ENDPOINTS) {
            try {
                JSONObject candidate = requestOverpass(endpoint, query);
                JSONArray candidateElements = candidate.optJSONArray("elements");
                if (candidateElements == null) continue; root = candidate;
                if (candidateElements.length() > 0) break;
            } catch (Exception error) { last = error; }
        }
        // Reached only when no mirror returned an elements array. The last error's message is used
        // if there is one.
        if (root == null) throw new IllegalStateException(last != null ? safeMessage(last, "Store directory unavailable.") : "Store directory unavailable.");
        JSONArray elements = root.optJSONArray("elements"); if (elements == null) return;
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i); if (element == null) continue;
            JSONObject tags = element.optJSONObject("tags"); if (tags == null) continue;
            // The name falls back to brand, then to operator, and features with none of the three
            // are skipped.
            String name = first(tags.optString("name"), tags.optString("brand"), tags.optString("operator"));
            if (name.isEmpty()) continue;
            JSONObject center = element.optJSONObject("center");
            // Nodes carry lat and lon directly, while ways and relations use the centre from out
            // center. An absent centre yields 0 and absent fields inside it yield NaN, and
            // validCoordinate rejects both.
            double storeLat = element.has("lat") ? element.optDouble("lat") : center == null ? 0 : center.optDouble("lat");
            double storeLon = element.has("lon") ? element.optDouble("lon") : center == null ? 0 : center.optDouble("lon");
            if (!validCoordinate(storeLat, storeLon)) continue;
            double miles = haversineMiles(lat, lon, storeLat, storeLon);
            // Allows 0.05 mile of slack past the radius. The dedupe key is recorded only after the
            // distance check passes.
            if (miles > radiusMiles + .05 || !seen.add(storeDedupe(name, storeLat, storeLon))) continue;
            // The id combines element type and number, such as node:123, so a node and a way with
            // the same number stay distinct.
            String id = element.optString("type") + ":" + element.optLong("id");
            String storeWebsite = retailerWebsite(name, first(tags.optString("website"), tags.optString("contact:website"),
                    tags.optString("brand:website"), tags.optString("operator:website")));
            stores.add(new StoreResult(id, name, address(tags), first(tags.optString("opening_hours"), "Hours not listed"), storeLat, storeLon, miles,
                    "OpenStreetMap", "https://www.openstreetmap.org/?mlat=" + storeLat + "&mlon=" + storeLon,
                    estimatedDriveMinutes(miles), "Estimated from straight-line distance", storeWebsite));
        }
    }

    private void addNominatimStores(List<StoreResult> stores, Set<String> seen,
                                    double lat, double lon, int radiusMiles) throws Exception {
        // The search box is capped at 5 miles; results are still filtered
        // against the requested radius below.
        int boundedRadiusMiles = Math.min(5, Math.max(1, radiusMiles));
        // The search term is fixed, and the bounded view box limits the area.
        String query = "supermarket";
        String url = "https://nominatim.openstreetmap.org/search?format=jsonv2&countrycodes=us"
                + "&bounded=1&limit=40&addressdetails=1&extratags=1&namedetails=1&q="
                + URLEncoder.encode(query, StandardCharsets.UTF_8.toString()) + "&viewbox="
                + URLEncoder.encode(nominatimViewBox(lat, lon, boundedRadiusMiles), StandardCharsets.UTF_8.toString());
        // A request or parse failure here propagates to queryStores. A bad entry inside the loop
        // only skips that entry.
        JSONArray results = requestArray(url, "Store search");
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.optJSONObject(i); if (result == null) continue;
            try {
                double storeLat = Double.parseDouble(result.optString("lat"));
                double storeLon = Double.parseDouble(result.optString("lon"));
                if (!validCoordinate(storeLat, storeLon)) continue;
                double miles = haversineMiles(lat, lon, storeLat, storeLon);
                if (miles > radiusMiles + .05) continue;
                JSONObject names = result.optJSONObject("namedetails");
                String name = first(result.optString("name"), names == null ? "" : names.optString("name"));
                // With no name, the display_name text before its first comma is used, so "Corner
                // Market, 5 Oak St, Town" yields "Corner Market".
                if (name.isEmpty()) { String display = result.optString("display_name"); int comma = display.indexOf(','); name = comma > 0 ? display.substring(0, comma).trim() : display.trim(); }
                if (name.isEmpty() || !seen.add(storeDedupe(name, storeLat, storeLon))) continue;
                JSONObject tags = result.optJSONObject("extratags");
                String hours = tags == null ? "" : tags.optString("opening_hours");
                String retailerWeb = tags == null ? "" : first(tags.optString("website"),
                        tags.optString("contact:website"), tags.optString("brand:website"),
                        tags.optString("operator:website"));
                retailerWeb = retailerWebsite(name, retailerWeb);
                // The nominatim: prefix keeps these ids apart from the type:id ids built for
                // Overpass.
                String id = "nominatim:" + result.optLong("place_id");
                stores.add(new StoreResult(id, name, nominatimAddress(result),
                        first(hours, "Hours not listed"), storeLat, storeLon, miles,
                        "OpenStreetMap", "https://www.openstreetmap.org/?mlat=" + storeLat + "&mlon=" + storeLon,
                        estimatedDriveMinutes(miles), "Estimated from straight-line distance", retailerWeb));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Builds "number road, city, state, postcode" from addressdetails and skips empty parts. If
     * nothing is usable, it falls back to display_name.
     */
    private String nominatimAddress(JSONObject result) {
        JSONObject address = result.optJSONObject("address");
        if (address != null) {
            String line = (address.optString("house_number") + " " + first(address.optString("road"), address.optString("pedestrian"))).trim();
            String city = first(address.optString("city"), address.optString("town"), address.optString("village"), address.optString("municipality"), address.optString("hamlet"));
            List<String> parts = new ArrayList<>();
            if (!line.isEmpty()) parts.add(line);
            if (!city.isEmpty()) parts.add(city);
            if (!address.optString("state").isEmpty()) parts.add(address.optString("state"));
            if (!address.optString("postcode").isEmpty()) parts.add(address.optString("postcode"));
            if (!parts.isEmpty()) return String.join(", ", parts);
        }
        String display = result.optString("display_name"); int comma = display.indexOf(',');
        // Drops the leading name segment, so "Shop, 1 Oak St, Town" gives "1 Oak St, Town". With
        // no comma, or nothing after it, the whole display name or the placeholder is returned.
        return comma >= 0 && comma + 1 < display.length() ? display.substring(comma + 1).trim() : first(display, "Address not listed");
    }

    /**
     * Sorts a copy by miles; List.sort is stable, so ties keep input order. Lists over thirty are
     * copied into a new list rather than returned as a subList view.
     */
    static List<StoreResult> closestStores(List<StoreResult> stores) {
        List<StoreResult> ordered = new ArrayList<>(stores);
        ordered.sort(Comparator.comparingDouble(value -> value.miles));
        return ordered.size() > MAX_NEARBY_STORES
                ? new ArrayList<>(ordered.subList(0, MAX_NEARBY_STORES))
                : ordered;
    }

    private static String encodeStores(List<StoreResult> stores) {
        JSONArray array = new JSONArray(); for (StoreResult value : stores) array.put(value.toJson()); return array.toString();
    }
    private static List<StoreResult> decodeStores(String raw) throws Exception {
        JSONArray array = new JSONArray(raw); List<StoreResult> stores = new ArrayList<>();
        // Stops at thirty even if a longer list was stored, and skips entries that are not
        // objects.
        for (int i = 0; i < array.length() && stores.size() < MAX_NEARBY_STORES; i++) { JSONObject o = array.optJSONObject(i); if (o != null) stores.add(StoreResult.fromJson(o)); }
        return stores;
    }

    /**
     * addr:full wins when present. Otherwise it builds the same comma-joined form as
     * nominatimAddress from OSM addr tags, or returns the placeholder.
     */
    private String address(JSONObject tags) {
        String full = tags.optString("addr:full").trim(); if (!full.isEmpty()) return full;
        String number = tags.optString("addr:housenumber"), street = tags.optString("addr:street");
        String city = first(tags.optString("addr:city"), tags.optString("addr:town"), tags.optString("addr:village"));
        String state = tags.optString("addr:state"), postal = tags.optString("addr:postcode");
        List<String> parts = new ArrayList<>(); String line = (number + " " + street).trim();
        if (!line.isEmpty()) parts.add(line); if (!city.isEmpty()) parts.add(city);
        if (!state.isEmpty()) parts.add(state); if (!postal.isEmpty()) parts.add(postal);
        return parts.isEmpty() ? "Address not listed" : String.join(", ", parts);
    }

    private JSONObject requestObject(String url, String operation) throws Exception { return new JSONObject(requestGet(url, operation)); }
    private JSONArray requestArray(String url, String operation) throws Exception { return new JSONArray(requestGet(url, operation)); }
    /**
     * Reads the body for any status; a non-2xx status then throws with the operation name, for
     * example "Address service returned 429. Try again shortly."
     */
    private String requestGet(String address, String operation) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try { connection.setRequestMethod("GET"); connection.setConnectTimeout(7_000); connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", USER_AGENT);
            int status = connection.getResponseCode(); InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            // Lines are joined without separators, which does not change how the JSON parses.
            StringBuilder body = new StringBuilder(); if (stream != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) { String line; while ((line = reader.readLine()) != null) body.append(line); }
            if (status < 200 || status >= 300) throw new IllegalStateException(operation + " returned " + status + ". Try again shortly.");
            return body.toString();
        } finally { connection.disconnect(); }
    }

    /**
     * Same flow as requestGet but with shorter timeouts and a form-encoded body. Fixed-length
     * streaming declares the byte count before sending.
     */
    private String requestPost(String address, String body, String operation) throws Exception {
        byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try { connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setConnectTimeout(5_000); connection.setReadTimeout(12_000);
            connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"); connection.setRequestProperty("User-Agent", USER_AGENT); connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int status = connection.getResponseCode(); InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder result = new StringBuilder(); if (stream != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) { String line; while ((line = reader.readLine()) != null) result.append(line); }
            if (status < 200 || status >= 300) throw new IllegalStateException(operation + " returned " + status + "."); return result.toString();
        } finally { connection.disconnect(); }
    }

    /**
     * The Overpass query is sent URL-encoded as the data form field.
     */
    private JSONObject requestOverpass(String endpoint, String query) throws Exception { return new JSONObject(requestPost(endpoint, "data=" + URLEncoder.encode(query, StandardCharsets.UTF_8.toString()), "Store directory")); }

    /**
     * Returns a copy so callers cannot reorder the mirrors.
     */
    static String[] overpassEndpoints() { return OVERPASS_ENDPOINTS.clone(); }
    /**
     * Rejects NaN, out-of-range values and exactly 0,0. The Overpass parser defaults missing
     * coordinates to 0, so such features are dropped.
     */
    static boolean validCoordinate(double latitude, double longitude) {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude) && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180 && !(latitude == 0 && longitude == 0);
    }
    static String safeWebsite(String value) {
        if (value == null) return ""; value = value.trim(); if (value.startsWith("www.")) value = "https://" + value; if (value.startsWith("//")) value = "https:" + value;
        try { URL url = new URL(value); String protocol = url.getProtocol(); if (("https".equalsIgnoreCase(protocol) || "http".equalsIgnoreCase(protocol)) && url.getHost() != null && !url.getHost().trim().isEmpty()) return url.toString(); }
        catch (Exception ignored) {} return "";
    }
    /**
     * A listed website that passes safeWebsite wins. Otherwise the name is lowercased, curly
     * apostrophes are straightened and dots removed, so "H.Mart" becomes "hmart". The name is then
     * tested against the chain checks below in order, and the first match wins.
     */
    static String retailerWebsite(String storeName, String listedWebsite) {
        String safe = safeWebsite(listedWebsite); if (!safe.isEmpty()) return safe; String name = storeName == null ? "" : storeName.toLowerCase(Locale.US)
                .replace("’", "'").replace(".", "").trim();
        if (name.contains("walmart")) return "https://www.walmart.com/";
        if (name.contains("target")) return "https://www.target.com/";
        if (name.contains("costco")) return "https://www.costco.com/";
        // Some short names must equal the whole name or start it, so that they don't match inside
        // unrelated names.
        if (name.equals("cvs") || name.contains("cvs pharmacy")) return "https://www.cvs.com/";
        if (name.contains("safeway")) return "https://www.safeway.com/";
        if (name.contains("lotte")) return "https://www.lotteplaza.com/";
        if (name.equals("h mart") || name.equals("hmart") || name.contains("h mart ")) return "https://www.hmart.com/";
        if (name.contains("food lion")) return "https://www.foodlion.com/";
        if (name.contains("bj's") || name.contains("bjs wholesale")) return "https://www.bjs.com/";
        if (name.contains("shoppers food")) return "https://www.shoppersfood.com/";
        if (name.contains("publix")) return "https://www.publix.com/";
        if (name.contains("buc-ee") || name.contains("bucees")) return "https://buc-ees.com/";
        if (name.equals("aldi") || name.startsWith("aldi ")) return "https://www.aldi.us/";
        if (name.equals("lidl") || name.startsWith("lidl ")) return "https://www.lidl.com/";
        if (name.contains("whole foods")) return "https://www.wholefoodsmarket.com/";
        if (name.contains("wegmans")) return "https://www.wegmans.com/";
        if (name.contains("harris teeter")) return "https://www.harristeeter.com/";
        if (name.contains("trader joe")) return "https://www.traderjoes.com/";
        if (name.contains("sam's club") || name.contains("sams club")) return "https://www.samsclub.com/";
        if (name.contains("shoprite")) return "https://www.shoprite.com/";
        if (name.contains("stop & shop") || name.contains("stop and shop")) return "https://stopandshop.com/";
        if (name.contains("kroger")) return "https://www.kroger.com/";
        if (name.contains("walgreens")) return "https://www.walgreens.com/";
        if (name.contains("rite aid")) return "https://www.riteaid.com/";
        if (name.contains("lowe's") || name.contains("lowes")) return "https://www.lowes.com/";
        if (name.contains("home depot")) return "https://www.homedepot.com/";
        if (name.contains("menards")) return "https://www.menards.com/";
        if (name.contains("ace hardware")) return "https://www.acehardware.com/";
        if (name.contains("true value")) return "https://www.truevalue.com/";
        if (name.contains("7-eleven") || name.contains("7 eleven")) return "https://www.7-eleven.com/";
        if (name.equals("wawa") || name.startsWith("wawa ")) return "https://www.wawa.com/";
        if (name.contains("sheetz")) return "https://www.sheetz.com/";
        if (name.contains("quickchek")) return "https://quickchek.com/";
        if (name.contains("circle k")) return "https://www.circlek.com/";
        if (name.contains("royal farms")) return "https://www.royalfarms.com/";
        return "";
    }
    /**
     * The half-height of the box is radius/69 degrees of latitude. The longitude span is widened
     * by 1/cos(lat), with the cosine floored at 0.15. At latitude 60 with 5 miles, latDelta ≈
     * 0.0725 and lonDelta = 5/(69×0.5) ≈ 0.145. The output order is left, top, right, bottom.
     */
    static String nominatimViewBox(double lat, double lon, int radiusMiles) {
        double miles = Math.max(1, Math.min(25, radiusMiles)); double latDelta = miles / 69.0;
        double lonScale = Math.max(.15, Math.abs(Math.cos(Math.toRadians(lat)))); double lonDelta = miles / (69.0 * lonScale);
        double minLon = Math.max(-180, lon - lonDelta), maxLon = Math.min(180, lon + lonDelta);
        double maxLat = Math.min(90, lat + latDelta), minLat = Math.max(-90, lat - latDelta);
        return String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", minLon, maxLat, maxLon, minLat);
    }
    /**
     * The same name, ignoring case and outer spaces, in the same four-decimal cell counts as a
     * duplicate.
     */
    private static String storeDedupe(String name, double latitude, double longitude) { return String.format(Locale.US, "%s|%.4f|%.4f", name.toLowerCase(Locale.US).trim(), latitude, longitude); }
    /**
     * Clamps to 1–25 miles at 1,609 metres per mile: 10 gives 16,090, and 0 or any negative value
     * gives 1,609.
     */
    static int radiusMeters(int radiusMiles) { return Math.max(1, Math.min(25, radiusMiles)) * 1_609; }
    /**
     * Assumes 25 mph plus 2 minutes, rounded up, with a minimum of 2. So 5 miles gives 12+2 = 14,
     * 1.3 miles gives 3.12+2 = 5.12, rounded up to 6, and NaN miles gives 2.
     */
    static int estimatedDriveMinutes(double miles) { return Math.max(2, (int) Math.ceil((Math.max(0, miles) / 25.0) * 60.0 + 2.0)); }
    /**
     * Haversine great-circle distance on a sphere with a mean Earth radius of 3,958.7613 miles.
     */
    static double haversineMiles(double aLat, double aLon, double bLat, double bLon) {
        double dLat = Math.toRadians(bLat - aLat), dLon = Math.toRadians(bLon - aLon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(aLat)) * Math.cos(Math.toRadians(bLat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 3_958.7613 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
    /**
     * Returns the first value that is not null or blank, trimmed, or an empty string if there is
     * none.
     */
    private String first(String... values) { for (String value : values) if (value != null && !value.trim().isEmpty()) return value.trim(); return ""; }
    /**
     * Uses the fallback when the exception has no message or only whitespace.
     */
    private String safeMessage(Exception error, String fallback) { String message = error.getMessage(); return message == null || message.trim().isEmpty() ? fallback : message; }
    /**
     * Interrupts a running search and rejects later searchAddress calls. A result already posted
     * to the main thread may still be delivered.
     */
    void close() { executor.shutdownNow(); }
}
