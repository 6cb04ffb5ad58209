/*
 * Fetches product search results and product images, with disk and memory caching and a fallback
 * to the public Open Food Facts and Open Products Facts services. search runs on a three-thread
 * pool and queries the configured backend, saving the raw JSON body on disk. On any failure it
 * replays a saved response up to six hours old, or else queries both public services directly and
 * saves that result too. CatalogItem turns backend records, community records and direct arguments
 * into one normalized shape, and sortForDisplay orders them by barcode match, query match,
 * verified local popularity, a ranked brand list and a relevance score. Image loading checks an
 * in-memory LRU cache, then the disk cache, then downloads over HTTPS, keeping only bitmaps that
 * pass isPresentationQuality. Callbacks after background work are posted to the main looper.
 */
package com.pridatec.savvykin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance owns a three-thread pool that keeps accepting work until close is called.
 */
final class CatalogClient {

    /**
     * Receives a search outcome on the main thread. On success errorMessage is null and notice may
     * start with a saved-cache prefix. When every path fails, products is empty, retrievedAt and
     * notice are empty, and errorMessage holds a user-facing message.
     */
    interface SearchCallback {
        void onComplete(List<CatalogItem> products, String retrievedAt, String notice, String errorMessage);
    }

    /**
     * Called only when a bitmap is delivered. Failed, rejected or skipped loads never invoke it,
     * so callers must not wait on it.
     */
    interface ImageCallback {
        void onComplete(Bitmap bitmap);
    }

    /**
     * Immutable, normalized product record. The constructors give every string field a non-null
     * value by using optString, String.valueOf or literals. URL fields hold either an https URL or
     * the empty string.
     */
    static final class CatalogItem {
        final String id;
        final String barcode;
        final String name;
        final String brand;
        final String quantity;
        final String categories;
        final String ingredients;
        final String allergens;
        final String nutritionGrade;
        final String imageUrl;
        final String imageProvenance;
        final String imageSourcePage;
        final String imageLicenseStatus;
        final String source;
        final String sourceUrl;
        final String sourceUpdatedAt;
        /**
         * Lies between 0 and 100 inclusive when present. null means no usable score: every
         * constructor turns out-of-range, NaN or infinite values into null.
         */
        final Double localPopularityScore;
        final String localPopularityArea;
        final String localPopularityEvidence;
        final String localPopularitySourceUrl;

        /**
         * Builds an item from direct arguments and delegates with fixed image provenance, source
         * page and license values. Provenance and license both read provider_authorized, which
         * hasPromotionReadyImage accepts.
         */
        CatalogItem(String id, String barcode, String name, String brand, String imageUrl,
                    Double localPopularityScore, String localPopularityArea,
                    String localPopularityEvidence, String localPopularitySourceUrl) {
            this(id, barcode, name, brand, imageUrl, "provider_authorized", "https://retailer.example/product", "provider_authorized", localPopularityScore, localPopularityArea, localPopularityEvidence, localPopularitySourceUrl);
        }

        /**
         * String.valueOf turns a null argument into the text "null" rather than failing. For the
         * URL fields that text then fails URL parsing in https and becomes empty.
         */
        CatalogItem(String id, String barcode, String name, String brand, String imageUrl,
                    String imageProvenance, String imageSourcePage, String imageLicenseStatus,
                    Double localPopularityScore, String localPopularityArea,
                    String localPopularityEvidence, String localPopularitySourceUrl) {
            this.id = String.valueOf(id);
            this.barcode = String.valueOf(barcode);
            this.name = String.valueOf(name);
            this.brand = String.valueOf(brand);
            // Fields this constructor takes no argument for get fixed values. The quantity text
            // equals the one relevance checks, so these items earn no quantity point.
            this.quantity = "Package measure not provided";
            this.categories = "";
            this.ingredients = "";
            this.allergens = "";
            this.nutritionGrade = "";
            this.imageUrl = https(String.valueOf(imageUrl));
            this.imageProvenance = clean(String.valueOf(imageProvenance), 60);
            this.imageSourcePage = https(String.valueOf(imageSourcePage));
            this.imageLicenseStatus = clean(String.valueOf(imageLicenseStatus), 80);
            this.source = "Test/provider record";
            this.sourceUrl = "";
            this.sourceUpdatedAt = "";
            // Uses the same 0–100 rule as optionalScore: 100.0 is kept, while 100.5 or NaN becomes
            // null.
            this.localPopularityScore = localPopularityScore != null
                && Double.isFinite(localPopularityScore)
                && localPopularityScore >= 0
                && localPopularityScore <= 100
                ? localPopularityScore : null;
            this.localPopularityArea = clean(String.valueOf(localPopularityArea), 120);
            this.localPopularityEvidence = clean(String.valueOf(localPopularityEvidence), 220);
            this.localPopularitySourceUrl = https(String.valueOf(localPopularitySourceUrl));
        }

        /**
         * Reads a record in the backend's camelCase shape, which toJson also writes, so saved
         * lists round-trip through here. Text defaults apply only when a key is absent. URL fields
         * still pass through https, and the popularity text is cleaned and clipped.
         */
        CatalogItem(JSONObject value) {
            id = value.optString("id");
            barcode = value.optString("barcode");
            name = value.optString("name", "Unnamed product");
            brand = value.optString("brand", "Brand not provided");
            quantity = value.optString("quantity", "Package measure not provided");
            categories = value.optString("categories");
            ingredients = value.optString("ingredients");
            allergens = value.optString("allergens");
            nutritionGrade = value.optString("nutritionGrade");
            imageUrl = https(value.optString("imageUrl"));
            imageProvenance = clean(value.optString("imageProvenance"), 60);
            imageSourcePage = https(value.optString("imageSourcePage"));
            imageLicenseStatus = clean(value.optString("imageLicenseStatus"), 80);
            source = value.optString("source", "Internet catalog");
            sourceUrl = value.optString("sourceUrl");
            sourceUpdatedAt = value.optString("sourceUpdatedAt");
            localPopularityScore = optionalScore(value, "localPopularityScore");
            localPopularityArea = clean(value.optString("localPopularityArea"), 120);
            localPopularityEvidence = clean(value.optString("localPopularityEvidence"), 220);
            localPopularitySourceUrl = https(value.optString("localPopularitySourceUrl"));
        }

        /**
         * Returns null when the key is missing, JSON null, non-numeric (optDouble then falls back
         * to NaN) or outside 0–100. For example, 42.5 is kept and 150 yields null.
         */
        private static Double optionalScore(JSONObject value, String name) {
            if (!value.has(name) || value.isNull(name)) {
                return null;
            }
            double score = value.optDouble(name, Double.NaN);
            return Double.isFinite(score) && score >= 0 && score <= 100 ? score : null;
        }

        /**
         * Maps a raw community-catalog product with snake_case keys into the normalized shape.
         * sourceName chooses the id prefix and the product page host. "Open Products Facts" gives
         * "opf:" and that host; any other name gives "off:" and the food host. So barcode 12345678
         * from the food search becomes id "off:12345678".
         */
        CatalogItem(JSONObject raw, String sourceName) {
            barcode = clean(raw.optString("code"), 20);
            // generic_name is used only when product_name is absent or empty. addRaw later drops
            // the record if the cleaned name is still empty.
            String productName = raw.optString("product_name");
            if (productName.isEmpty()) {
                productName = raw.optString("generic_name");
            }
            name = clean(productName, 180);
            String prefix = sourceName.equals("Open Products Facts") ? "opf:" : "off:";
            id = prefix + barcode;
            // clean runs before fallback, so a value made only of whitespace or control characters
            // also gets the placeholder text.
            brand = fallback(clean(raw.optString("brands"), 120), "Brand not provided");
            quantity = fallback(clean(raw.optString("quantity"), 100), "Package measure not provided");
            categories = clean(raw.optString("categories"), 240);
            ingredients = clean(raw.optString("ingredients_text"), 700);
            allergens = clean(raw.optString("allergens"), 240);
            // Locale.ROOT keeps upper-casing independent of the device language; a grade "b" is
            // stored as "B".
            nutritionGrade = clean(raw.optString("nutriscore_grade"), 12).toUpperCase(Locale.ROOT);
            imageUrl = https(raw.optString("image_front_url"));
            // Community images are marked as community contributed with a license needing review.
            // hasPromotionReadyImage accepts neither value, so items built here never qualify.
            imageProvenance = "community_contributed";
            imageSourcePage = sourceUrlFor(sourceName, barcode);
            imageLicenseStatus = "review_required";
            source = sourceName;
            sourceUrl = "https://" + (sourceName.equals("Open Products Facts")
                ? "world.openproductsfacts.org" : "world.openfoodfacts.org")
                + "/product/" + barcode;
            // last_modified_t is read as epoch seconds, so 86400 becomes "1970-01-02T00:00:00Z". A
            // missing or zero value leaves the field empty.
            long modified = raw.optLong("last_modified_t", 0L);
            sourceUpdatedAt = modified > 0 ? Instant.ofEpochSecond(modified).toString() : "";
            // Direct community records carry no local popularity, so hasVerifiedLocalPopularity is
            // false for them and sortForDisplay falls through to brand rank.
            localPopularityScore = null;
            localPopularityArea = "";
            localPopularityEvidence = "";
            localPopularitySourceUrl = "";
        }

        /**
         * Replaces each control character with a space, collapses whitespace runs to one space,
         * trims, then cuts to limit characters. For example, "  Oat\tMilk\n" becomes "Oat Milk".
         * The cut may fall mid-word.
         */
        private static String clean(String value, int limit) {
            String cleaned = value.replaceAll("[\\p{Cntrl}]", " ")
                .replaceAll("\\s+", " ")
                .trim();
            return cleaned.substring(0, Math.min(cleaned.length(), limit));
        }

        private static String fallback(String value, String fallback) {
            return value.isEmpty() ? fallback : value;
        }

        /**
         * Keeps a value only when it parses as a URL whose protocol is https, in any letter case.
         * An http address, empty input and malformed input all become the empty string, which the
         * rest of the class treats as no URL.
         */
        private static String https(String value) {
            try {
                URL url = new URL(value);
                return "https".equalsIgnoreCase(url.getProtocol()) ? url.toString() : "";
            } catch (Exception error) {
                return "";
            }
        }

        /**
         * Builds the public product page address for a barcode. The raw-record constructor builds
         * sourceUrl with the same host choice.
         */
        private static String sourceUrlFor(String source, String barcode) {
            return "https://" + (source.equals("Open Products Facts")
                ? "world.openproductsfacts.org" : "world.openfoodfacts.org")
                + "/product/" + barcode;
        }

        /**
         * Writes every field under the keys the JSON constructor reads. The score is omitted when
         * null, so optionalScore reads it back as null. The catch absorbs the checked
         * JSONException that put declares, and whatever was filled in is returned.
         */
        JSONObject toJson() {
            JSONObject value = new JSONObject();
            try {
                value.put("id", id);
                value.put("barcode", barcode);
                value.put("name", name);
                value.put("brand", brand);
                value.put("quantity", quantity);
                value.put("categories", categories);
                value.put("ingredients", ingredients);
                value.put("allergens", allergens);
                value.put("nutritionGrade", nutritionGrade);
                value.put("imageUrl", imageUrl);
                value.put("imageProvenance", imageProvenance);
                value.put("imageSourcePage", imageSourcePage);
                value.put("imageLicenseStatus", imageLicenseStatus);
                value.put("source", source);
                value.put("sourceUrl", sourceUrl);
                value.put("sourceUpdatedAt", sourceUpdatedAt);
                if (localPopularityScore != null) value.put("localPopularityScore", localPopularityScore);
                value.put("localPopularityArea", localPopularityArea);
                value.put("localPopularityEvidence", localPopularityEvidence);
                value.put("localPopularitySourceUrl", localPopularitySourceUrl);
            } catch (Exception ignored) {
            }
            return value;
        }
    }

    /**
     * Caps a catalog response as counted by read, which compares it with decoded characters: 2 ×
     * 1024 × 1024 = 2,097,152.
     */
    private static final int MAX_CATALOG_RESPONSE_BYTES = 2 * 1024 * 1024;
    /**
     * Caps image data at 3,145,728 bytes. It is checked against the declared Content-Length and
     * again while streaming in readImageBytes, and it bounds disk reads of image bytes.
     */
    private static final int MAX_IMAGE_DOWNLOAD_BYTES = 3 * 1024 * 1024;
    /**
     * Sampling keeps both sides at or above this, so a thumbnail never decodes under the 480 px
     * long side that isPresentationQuality asks for.
     */
    private static final int IMAGE_TARGET_PX = 480;
    /**
     * Target size for loadPreviewImage. These decodes bypass the memory cache.
     */
    private static final int IMAGE_PREVIEW_TARGET_PX = 1280;
    /**
     * Six hours (21,600,000 ms): the oldest saved search response that search will replay after a
     * failure.
     */
    private static final long CATALOG_CACHE_AGE_MS = 6L * 60L * 60L * 1000L;
    /**
     * Age limit passed to the disk cache for image bytes: seven days, or 604,800,000 ms.
     */
    private static final long IMAGE_CACHE_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
    private final String baseUrl;
    private final AppDiskCache diskCache;
    /**
     * Shared by searches and image loads, so at most three of them run at once; further tasks wait
     * in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    CatalogClient(Context context, String baseUrl) {
        // Ensures a trailing slash so the relative path added in search joins cleanly. A base
        // ending in /api becomes /api/ before v1/catalog/search is appended.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        // The application context is passed so the cache does not keep a shorter-lived context,
        // such as an activity, alive.
        diskCache = new AppDiskCache(context.getApplicationContext(), "savvykin_public_products",
            CachePolicy.MAX_DISK_CACHE_BYTES);
    }

    /**
     * Worker threads post callbacks through this handler so they run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keys are image URLs. sizeOf reports bytes, so the maximum passed in is a byte budget, not an
     * entry count.
     */
    private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(
        CachePolicy.imageMemoryCacheBytes(Runtime.getRuntime().maxMemory())) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };

    /**
     * Searches with an empty location and no retailer hints. Both values are part of the cache
     * key, so saved results are shared only with other calls made the same way.
     */
    void search(String query, SearchCallback callback) {
        search(query, "", new ArrayList<>(), callback);
    }

    void search(String query, String deviceLocationLabel, List<String> nearbyRetailerNames,
                SearchCallback callback) {
        // All work, including the network request, runs on the pool, and every outcome reaches
        // callback through the main handler.
        executor.execute(() -> {
            HttpURLConnection connection = null;
            String location = String.valueOf(deviceLocationLabel).trim();
            // The key is built from the raw query and label. catalogCacheKey later lower-cases it,
            // so "Milk" and "milk" share a saved entry.
            String cacheKey = query + "|" + deviceLocationLabel + "|" + String.join("|", nearbyRetailerNames);
            try {
                String encoded = URLEncoder.encode(query.trim(), StandardCharsets.UTF_8.toString());
                String encodedLocation = URLEncoder.encode(location, StandardCharsets.UTF_8.toString());
                String encodedRetailers = URLEncoder.encode(String.join("|", nearbyRetailerNames),
                    StandardCharsets.UTF_8.toString());
                // Query, location and retailer names are each URL-encoded, with retailers joined
                // by | before encoding. An empty location still sends an empty location parameter.
                URL url = new URL(baseUrl + "v1/catalog/search?q=" + encoded
                    + "&location=" + encodedLocation + "&retailers=" + encodedRetailers);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Allows 3 s to connect and 18 s to read, so an unreachable host reaches the
                // fallback path after about 3 s.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(18000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "JustMyPick-Android/0.35");
                int status = connection.getResponseCode();
                // Non-2xx responses are read from the error stream so the server's JSON error can
                // be parsed. read returns "{}" when that stream is null.
                InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
                String body = read(stream, MAX_CATALOG_RESPONSE_BYTES);
                JSONObject root = new JSONObject(body);
                // This exception is caught below and its message is not passed to the callback. A
                // server error therefore takes the same saved-cache and direct-search path as a
                // network failure.
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException(root.optString("error",
                        "Internet product search is unavailable."));
                }
                // Only a 2xx body that parsed as JSON is saved. It is stored as raw text, so a
                // later replay parses it the same way.
                diskCache.writeText(catalogCacheKey(cacheKey), body);
                postCatalog(root, query, "", callback);
            } catch (Exception error) {
                // Failure path, step one: replay a saved response no more than six hours old. A
                // fallback list saved by cacheCatalogItems uses the same key, so it can be
                // replayed here too, with the saved-cache prefix before its notice.
                String cached = diskCache.readText(catalogCacheKey(cacheKey), CATALOG_CACHE_AGE_MS,
                    MAX_CATALOG_RESPONSE_BYTES);
                if (cached != null) {
                    try {
                        postCatalog(new JSONObject(cached), query,
                            "Saved phone cache • refresh when internet service returns. ", callback);
                        // Returning from the lambda still runs the finally block that disconnects
                        // the connection.
                        return;
                    } catch (Exception ignored) {
                    }
                }
                // Step two: query the public catalogs directly, then save the result under the
                // same key before posting it.
                try {
                    List<CatalogItem> directItems = directCommunitySearch(query.trim());
                    String area = String.valueOf(deviceLocationLabel).trim().isEmpty()
                        ? "this area" : String.valueOf(deviceLocationLabel).trim();
                    String notice = "Direct community-catalog fallback is active. "
                        + "No verified local popularity signal is available for " + area
                        + "; nationally recognized-brand order is used. Records and images can be "
                        + "incomplete or inaccurate and do not include authoritative retailer prices "
                        + "or inventory.";
                    String retrievedAt = Instant.now().toString();
                    cacheCatalogItems(cacheKey, directItems, retrievedAt, notice);
                    main.post(() -> callback.onComplete(directItems, retrievedAt, notice, null));
                } catch (Exception ignored) {
                    // Step three: both fallbacks failed, so the callback gets an empty list and a
                    // message.
                    main.post(() -> callback.onComplete(new ArrayList<>(), "", "",
                        "Live product search is temporarily unavailable. Check your internet connection and try again."));
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Builds items from the products array, skipping non-object entries; a missing array gives an
     * empty list. Sorting happens here, so live and replayed responses are ordered the same way.
     * noticePrefix is placed before the server's notice, so a replay reads as the saved-cache text
     * followed by the original notice.
     */
    private void postCatalog(JSONObject root, String query, String noticePrefix,
                             SearchCallback callback) {
        JSONArray json = root.optJSONArray("products");
        List<CatalogItem> products = new ArrayList<>();
        if (json != null) {
            for (int index = 0; index < json.length(); index++) {
                JSONObject value = json.optJSONObject(index);
                if (value != null) {
                    products.add(new CatalogItem(value));
                }
            }
        }
        sortForDisplay(products, query);
        String retrievedAt = root.optString("retrievedAt");
        String notice = noticePrefix + root.optString("notice");
        main.post(() -> callback.onComplete(products, retrievedAt, notice, null));
    }

    /**
     * Saves a list in the same root shape the backend returns (products, retrievedAt, notice) so
     * postCatalog can replay it. Failures are absorbed, and the search result is posted either
     * way.
     */
    private void cacheCatalogItems(String cacheKey, List<CatalogItem> products,
                                   String retrievedAt, String notice) {
        try {
            JSONArray array = new JSONArray();
            for (CatalogItem product : products) {
                array.put(product.toJson());
            }
            JSONObject root = new JSONObject()
                .put("products", array)
                .put("retrievedAt", retrievedAt)
                .put("notice", notice);
            diskCache.writeText(catalogCacheKey(cacheKey), root.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * The prefix keeps catalog entries apart from image entries, which use "image:", in the same
     * disk cache. Lower-casing makes lookups case-insensitive.
     */
    private static String catalogCacheKey(String cacheKey) {
        return "catalog:" + cacheKey.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Queries both public catalogs in turn, food first. Records are keyed by barcode with
     * putIfAbsent, so a barcode found in both keeps the food record, and LinkedHashMap keeps
     * first-seen order until sorting. It throws only when both sources fail, rethrowing the food
     * error. If one source fails, the other's items are returned, possibly none. Text searches
     * bring in at most 12 hits (6 per source), and at most 10 are returned.
     */
    private List<CatalogItem> directCommunitySearch(String query) throws Exception {
        LinkedHashMap<String, CatalogItem> deduplicated = new LinkedHashMap<>();
        Exception foodFailure = null;
        Exception productFailure = null;
        try {
            for (JSONObject raw : directFoodSearch(query)) {
                addRaw(deduplicated, raw, "Open Food Facts");
            }
        } catch (Exception error) {
            foodFailure = error;
        }
        try {
            for (JSONObject raw : directProductSearch(query)) {
                addRaw(deduplicated, raw, "Open Products Facts");
            }
        } catch (Exception error) {
            productFailure = error;
        }
        if (foodFailure != null && productFailure != null) {
            throw foodFailure;
        }
        List<CatalogItem> items = new ArrayList<>(deduplicated.values());
        sortForDisplay(items, query);
        // subList is copied so the returned list does not hold on to the larger backing list.
        return items.size() > 10 ? new ArrayList<>(items.subList(0, 10)) : items;
    }

    /**
     * A query of 8 to 14 digits is treated as a barcode: "12345678" triggers a product lookup,
     * while "1234567" runs a text search. The lookup returns at most one product, and only when
     * status is 1 and a product object is present.
     */
    private List<JSONObject> directFoodSearch(String query) throws Exception {
        if (query.matches("\\d{8,14}")) {
            String url = "https://world.openfoodfacts.org/api/v2/product/" + query
                + ".json?fields=" + encodedFields();
            JSONObject root = requestJson(url, null);
            List<JSONObject> result = new ArrayList<>();
            if (root.optInt("status") == 1 && root.optJSONObject("product") != null) {
                result.add(root.getJSONObject("product"));
            }
            return result;
        }
        // Text search posts a JSON body asking for the first page of six English hits, limited to
        // the fields the raw CatalogItem constructor reads.
        JSONObject payload = new JSONObject();
        payload.put("q", query);
        payload.put("page_size", 6);
        payload.put("page", 1);
        payload.put("langs", new JSONArray().put("en"));
        payload.put("fields", fieldArray());
        JSONObject root = requestJson("https://search.openfoodfacts.org/search", payload);
        return objects(root.optJSONArray("hits"));
    }

    /**
     * Uses the same barcode rule as directFoodSearch. Text search here sends a GET query string
     * with the encoded terms and field list instead of a JSON body.
     */
    private List<JSONObject> directProductSearch(String query) throws Exception {
        if (query.matches("\\d{8,14}")) {
            String url = "https://world.openproductsfacts.org/api/v2/product/" + query
                + ".json?fields=" + encodedFields();
            JSONObject root = requestJson(url, null);
            List<JSONObject> result = new ArrayList<>();
            if (root.optInt("status") == 1 && root.optJSONObject("product") != null) {
                result.add(root.getJSONObject("product"));
            }
            return result;
        }
        String url = "https://world.openproductsfacts.org/cgi/search.pl?search_terms="
            + URLEncoder.encode(query, StandardCharsets.UTF_8.toString())
            + "&search_simple=1&action=process&json=1&page_size=6&fields=" + encodedFields();
        JSONObject root = requestJson(url, null);
        return objects(root.optJSONArray("products"));
    }

    /**
     * Sends a GET when payload is null, otherwise a POST with the payload as UTF-8 JSON. Non-2xx
     * statuses throw, which directCommunitySearch counts as that source failing. The connection is
     * disconnected in every case.
     */
    private JSONObject requestJson(String address, JSONObject payload) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod(payload == null ? "GET" : "POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent",
                "JustMyPick-Android/0.31 (ExampleStudio)");
            if (payload != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The request body stream is closed before the response code is read.
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 300
                ? connection.getInputStream() : connection.getErrorStream();
            String body = read(stream, MAX_CATALOG_RESPONSE_BYTES);
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("Catalog returned " + status + ".");
            }
            return new JSONObject(body);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Holds the same field list as a JSON array, for the POST body.
     */
    private JSONArray fieldArray() {
        JSONArray fields = new JSONArray();
        for (String field : fields()) {
            fields.put(field);
        }
        return fields;
    }

    /**
     * Comma-joins and URL-encodes the field list for GET query strings.
     */
    private String encodedFields() throws Exception {
        return URLEncoder.encode(String.join(",", fields()), StandardCharsets.UTF_8.toString());
    }

    /**
     * Lists the raw keys the community-record constructor reads, so the public services return
     * only those.
     */
    private String[] fields() {
        return new String[] {
            "code", "product_name", "generic_name", "brands", "quantity", "categories",
            "ingredients_text", "allergens", "nutriscore_grade", "image_front_url",
            "last_modified_t"
        };
    }

    /**
     * getJSONObject throws on a non-object element, which fails the whole source instead of
     * skipping that entry. A missing array gives an empty list.
     */
    private List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> output = new ArrayList<>();
        if (array == null) {
            return output;
        }
        for (int index = 0; index < array.length(); index++) {
            output.add(array.getJSONObject(index));
        }
        return output;
    }

    /**
     * Drops records without a barcode or name; the first record seen for a barcode wins.
     */
    private void addRaw(Map<String, CatalogItem> output, JSONObject raw, String sourceName) {
        CatalogItem item = new CatalogItem(raw, sourceName);
        if (item.barcode.isEmpty() || item.name.isEmpty()) {
            return;
        }
        output.putIfAbsent(item.barcode, item);
    }

    /**
     * Comparator tiers, each deciding only when all earlier ones tie: exact barcode equal to the
     * query; brand-plus-name containing the whole query; verified local popularity, then the
     * higher score; earlier position in the ranked brand list; a meaningful brand; higher
     * relevance; and finally name, ignoring case. A null query acts as empty, and every text
     * contains the empty string, so that tier always ties.
     */
    static void sortForDisplay(List<CatalogItem> products, String rawQuery) {
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        // Splitting an empty string yields one empty term, which relevance skips because it is
        // shorter than two characters.
        String[] terms = query.split("\\s+");
        products.sort((left, right) -> {
            // Boolean.compare with right first puts true before false, so a barcode equal to the
            // query goes to the top.
            int exactBarcode = Boolean.compare(right.barcode.equals(query), left.barcode.equals(query));
            if (exactBarcode != 0) return exactBarcode;
            int searchableExactness = Boolean.compare(
                searchable(right).contains(query), searchable(left).contains(query));
            if (searchableExactness != 0) return searchableExactness;
            int leftVerifiedSignal = hasVerifiedLocalPopularity(left) ? 1 : 0;
            int rightVerifiedSignal = hasVerifiedLocalPopularity(right) ? 1 : 0;
            int verifiedFirst = Integer.compare(rightVerifiedSignal, leftVerifiedSignal);
            if (verifiedFirst != 0) return verifiedFirst;
            // Scores are compared only when both sides are verified, which also guarantees both
            // are non-null before unboxing.
            if (leftVerifiedSignal == 1 && rightVerifiedSignal == 1) {
                int popularity = Double.compare(
                    right.localPopularityScore, left.localPopularityScore);
                if (popularity != 0) return popularity;
            }
            // A lower index is better. Unlisted brands get Integer.MAX_VALUE and sort after every
            // listed one.
            int brandPopularity = Integer.compare(
                popularBrandRank(left.brand), popularBrandRank(right.brand));
            if (brandPopularity != 0) {
                return brandPopularity;
            }
            int leftBrand = hasMeaningfulBrand(left.brand) ? 1 : 0;
            int rightBrand = hasMeaningfulBrand(right.brand) ? 1 : 0;
            int branded = Integer.compare(rightBrand, leftBrand);
            if (branded != 0) return branded;
            int score = Integer.compare(relevance(right, query, terms), relevance(left, query, terms));
            return score != 0 ? score : left.name.compareToIgnoreCase(right.name);
        });
    }

    /**
     * Pads both sides with spaces after normalizing, so a list entry must match whole words. A
     * brand "Acme Foods, Inc." becomes " acme foods inc ", which would contain an entry "acme" but
     * not an entry "me". The first matching entry's index is returned.
     */
    static int popularBrandRank(String brand) {
        String normalized = " " + normalizeBrand(brand) + " ";
        for (int index = 0; index < POPULAR_BRANDS.length; index++) {
            String popular = " " + normalizeBrand(POPULAR_BRANDS[index]) + " ";
            if (normalized.contains(popular)) {
                return index;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Sorts a copy, then keeps only items with a listed brand and a promotion-ready image,
     * stopping at limit. The size check follows the add, so a limit of zero or less still returns
     * the first qualifying item.
     */
    static List<CatalogItem> recognizedBrandFirstPage(List<CatalogItem> products,
                                                      String query, int limit) {
        List<CatalogItem> ordered = new ArrayList<>(products);
        sortForDisplay(ordered, query);
        List<CatalogItem> output = new ArrayList<>();
        for (CatalogItem product : ordered) {
            if (popularBrandRank(product.brand) == Integer.MAX_VALUE
                    || !hasPromotionReadyImage(product)) {
                continue;
            }
            output.add(product);
            if (output.size() >= limit) {
                break;
            }
        }
        return output;
    }

    /**
     * Requires all four parts. A score without an area, evidence and an https source URL does not
     * count.
     */
    static boolean hasVerifiedLocalPopularity(CatalogItem item) {
        return item != null
            && item.localPopularityScore != null
            && !item.localPopularityArea.isEmpty()
            && !item.localPopularityEvidence.isEmpty()
            && !item.localPopularitySourceUrl.isEmpty();
    }

    /**
     * Requires an https image URL and source page, plus an accepted provenance and license
     * compared without regard to case. Items built from direct community records never pass,
     * because their provenance and license values are not in these sets.
     */
    static boolean hasPromotionReadyImage(CatalogItem item) {
        if (item == null || item.imageUrl.isEmpty() || item.imageSourcePage.isEmpty()) {
            return false;
        }
        String provenance = item.imageProvenance.toLowerCase(Locale.ROOT);
        String license = item.imageLicenseStatus.toLowerCase(Locale.ROOT);
        boolean trustedProvenance = provenance.equals("retailer_official")
            || provenance.equals("manufacturer_official")
            || provenance.equals("licensed_catalog")
            || provenance.equals("provider_authorized");
        boolean trustedLicense = license.equals("provider_authorized")
            || license.equals("licensed")
            || license.equals("owned");
        return trustedProvenance && trustedLicense;
    }

    /**
     * Puts brand before name, the same combined text relevance builds.
     */
    private static String searchable(CatalogItem item) {
        return (item.brand + " " + item.name).toLowerCase(Locale.ROOT);
    }

    /**
     * Normalizes first, so case and punctuation do not matter: "Generic." counts as not
     * meaningful, as does the placeholder the constructors assign.
     */
    private static boolean hasMeaningfulBrand(String brand) {
        String value = normalizeBrand(brand);
        return !value.isEmpty()
            && !value.equals("generic")
            && !value.equals("unbranded")
            && !value.equals("unknown")
            && !value.equals("brand not provided");
    }

    /**
     * Adds 20 when brand-plus-name contains the whole query, 4 per term found in the brand, 2 per
     * term found in the name (terms under two characters skipped), and 1 each for an image URL and
     * a stated quantity. For brand "acme", name "oat milk", query "oat milk", with image and
     * quantity: 20 + 2 + 2 + 1 + 1 = 26.
     */
    private static int relevance(CatalogItem item, String query, String[] terms) {
        String name = item.name.toLowerCase(Locale.ROOT);
        String brand = item.brand.toLowerCase(Locale.ROOT);
        String combined = brand + " " + name;
        int score = combined.contains(query) ? 20 : 0;
        for (String term : terms) {
            if (term.length() < 2) {
                continue;
            }
            if (brand.contains(term)) score += 4;
            if (name.contains(term)) score += 2;
        }
        if (!item.imageUrl.isEmpty()) score += 1;
        if (!item.quantity.equals("Package measure not provided")) score += 1;
        return score;
    }

    /**
     * Lower-cases, turns each run of characters outside a–z and 0–9 into one space, and trims, so
     * "Acme-Co." becomes "acme co". The class is ASCII-only, so accented letters also become
     * spaces.
     */
    private static String normalizeBrand(String value) {
        return String.valueOf(value).toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]+", " ")
            .replaceAll("\\s+", " ")
            .trim();
    }

    /**
     * Ranked list used by popularBrandRank, where earlier entries sort first, so reordering it
     * changes result order. Entries are normalized at comparison time, so their case and
     * punctuation do not matter.
     */
    private static final String[] POPULAR_BRANDS = {
        "Bounty", "Brawny", "Viva", "Sparkle", "Scott", "Charmin", "Kleenex",
        "Tide", "Gain", "Dawn", "Cascade", "Clorox", "Lysol", "Febreze",
        "Swiffer", "Finish", "Glad", "Ziploc", "Hefty", "Coca Cola", "Pepsi",
        "Gatorade", "Cheerios", "Lay's", "Starbucks", "Kelloggs", "General Mills",
        "Post", "Quaker", "Dove", "Colgate", "Pampers", "Kraft", "Heinz",
        "Hellmanns", "Campbells", "Progresso", "Del Monte", "Dole", "Chiquita",
        "Driscolls", "Tyson", "Perdue", "Oscar Mayer", "Hillshire Farm",
        "Smithfield", "Hormel", "Jimmy Dean", "Chobani", "Dannon", "Fage",
        "Oikos", "Yoplait", "Silk", "Lactaid", "Horizon", "Fairlife",
        "Organic Valley", "Land O Lakes", "Philadelphia", "Sargento", "Tillamook",
        "Ben Jerrys", "Haagen Dazs", "Breyers", "Kirkland Signature", "Great Value",
        "Good Gather", "Members Mark", "Signature Select", "Nestle", "Hershey",
        "Mars", "Nabisco", "Oreo", "Ritz", "Nature Valley", "Pepperidge Farm",
        "Sara Lee", "Wonder", "Thomas", "Mission", "Barilla", "Rao's", "Goya",
        "Bush's", "Campbell", "Jif", "Skippy", "Smuckers", "Folgers", "Dunkin",
        "Sprite", "Mountain Dew", "Dr Pepper", "Canada Dry", "LaCroix", "Dasani",
        "Aquafina", "Poland Spring", "Tropicana", "Minute Maid", "Simply",
        "Red Bull", "Monster", "Sunkist", "Cuties", "Wonderful", "Fresh Express",
        "Taylor Farms", "Calavo", "Tylenol", "Advil", "Aleve", "Motrin", "Mucinex",
        "NyQuil", "DayQuil", "Claritin", "Zyrtec", "Benadryl", "Band-Aid",
        "Neosporin", "Centrum", "Nature Made", "Crest", "Oral-B", "Gillette", "Olay",
        "Pantene", "Head Shoulders", "CeraVe", "Cetaphil", "Aveeno", "Neutrogena",
        "Maybelline", "L'Oreal", "Revlon", "Huggies", "Gerber", "Similac", "Enfamil",
        "Honest Company", "Purina", "Pedigree", "Blue Buffalo", "Iams", "Friskies",
        "Fancy Feast", "Tidy Cats", "Reynolds", "Rubbermaid", "Pyrex", "Corelle",
        "KitchenAid", "Hamilton Beach", "DeWalt", "Milwaukee", "Ryobi", "Craftsman",
        "Bosch", "Makita", "Black Decker", "Husky", "Kobalt", "Scotts", "Miracle Gro",
        "Energizer", "Duracell", "GE", "Philips", "DiGiorno", "Totinos", "Eggo",
        "Stouffers", "Lean Cuisine", "Birds Eye", "Bud Light", "Modelo", "Corona",
        "Coors", "Miller", "Heineken", "Barefoot", "Yellow Tail", "Josh Cellars",
        "La Marca"
    };

    /**
     * Thumbnail load: decodes near 480 px and uses the memory cache.
     */
    void loadImage(String url, ImageCallback callback) {
        loadImage(url, IMAGE_TARGET_PX, true, callback);
    }

    /**
     * Larger decode for full-size viewing. It is not kept in memory, so each preview decodes again
     * from disk or network.
     */
    void loadPreviewImage(String url, ImageCallback callback) {
        loadImage(url, IMAGE_PREVIEW_TARGET_PX, false, callback);
    }

    private void loadImage(String url, int targetPx, boolean rememberInBoundedMemory,
                           ImageCallback callback) {
        // A null or empty URL returns without calling back.
        if (url == null || url.isEmpty()) {
            return;
        }
        // Memory hits call back at once on the caller's thread, not through the main handler.
        Bitmap cached = rememberInBoundedMemory ? images.get(url) : null;
        if (cached != null) {
            callback.onComplete(cached);
            return;
        }
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // Thumbnail and preview loads of the same URL share these disk bytes, and each
                // decodes them at its own target size.
                byte[] diskBytes = diskCache.read("image:" + url,
                    IMAGE_CACHE_AGE_MS, MAX_IMAGE_DOWNLOAD_BYTES);
                if (diskBytes != null) {
                    Bitmap bitmap = decodeSampledBitmap(diskBytes, targetPx, targetPx);
                    // Saved bytes that decode below quality fall through to a fresh download
                    // instead of ending the load.
                    if (isPresentationQuality(bitmap)) {
                        if (rememberInBoundedMemory) images.put(url, bitmap);
                        main.post(() -> callback.onComplete(bitmap));
                        return;
                    }
                }
                URL remote = new URL(url);
                // Only https is fetched. Other schemes end silently, as does every failed check
                // below.
                if (!"https".equalsIgnoreCase(remote.getProtocol())) {
                    return;
                }
                connection = (HttpURLConnection) remote.openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(12000);
                connection.setRequestProperty("User-Agent", "JustMyPick-Android/0.35");
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    return;
                }
                String contentType = String.valueOf(connection.getContentType())
                    .toLowerCase(Locale.ROOT);
                if (!contentType.startsWith("image/")) {
                    return;
                }
                // A response with no declared length reports -1 and passes here; readImageBytes
                // enforces the cap while streaming.
                long declaredLength = connection.getContentLengthLong();
                if (declaredLength > MAX_IMAGE_DOWNLOAD_BYTES) {
                    return;
                }
                try (InputStream raw = connection.getInputStream();
                     BufferedInputStream input = new BufferedInputStream(raw)) {
                    byte[] bytes = readImageBytes(input);
                    if (bytes == null) {
                        return;
                    }
                    Bitmap bitmap = decodeSampledBitmap(bytes, targetPx, targetPx);
                    // Rejected images are neither saved nor delivered, so the same URL is
                    // downloaded and checked again next time.
                    if (!isPresentationQuality(bitmap)) {
                        return;
                    }
                    // The disk write happens only after the quality check, so images saved here
                    // have already passed it.
                    diskCache.write("image:" + url, bytes);
                    if (rememberInBoundedMemory) {
                        images.put(url, bitmap);
                    }
                    main.post(() -> callback.onComplete(bitmap));
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Reads in 16 KB chunks and returns null as soon as the running total passes the 3 MB cap, so
     * an oversized stream is abandoned rather than buffered whole.
     */
    private static byte[] readImageBytes(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream(64 * 1024);
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > MAX_IMAGE_DOWNLOAD_BYTES) {
                return null;
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * The first pass reads only dimensions; input that does not decode gives non-positive sizes
     * and null. The sample size doubles while one more halving still leaves both sides at or above
     * the target. At target 480, a 4000×3000 image goes 1→2→4, since the next step would give
     * 500×375, and decodes to about 1000×750. At target 1280, a 2000×1500 image stays at 1.
     */
    private static Bitmap decodeSampledBitmap(byte[] bytes, int targetWidth, int targetHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= targetWidth
            && bounds.outHeight / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // RGB_565 stores two bytes per pixel instead of four, halving memory, and has no alpha
        // channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    // Samples pixels along the four edges; at least three quarters of them must be
    // near-white or transparent.
    static boolean isPresentationQuality(Bitmap bitmap) {
        // Null or recycled bitmaps fail here, which also covers decodeSampledBitmap returning
        // null.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The long side must be at least 480 and the short side at least 320: 600×400 passes,
        // 470×470 fails.
        if (Math.max(width, height) < 480 || Math.min(width, height) < 320) {
            return false;
        }
        double aspect = width / (double) height;
        // Width over height must lie between 0.35 and 2.85, so a 1000×300 banner (3.33) is
        // rejected.
        if (aspect < 0.35 || aspect > 2.85) {
            return false;
        }
        int samples = 0;
        int lowInformation = 0;
        // Twelve evenly spaced positions per edge, from 0 to the last pixel, are read on all four
        // edges, giving 48 samples with each corner counted twice. The threshold is then ceil(48 ×
        // 0.75) = 36.
        for (int index = 0; index < 12; index++) {
            int x = Math.min(width - 1, Math.round((width - 1) * index / 11.0f));
            int y = Math.min(height - 1, Math.round((height - 1) * index / 11.0f));
            for (int pixel : new int[] {
                bitmap.getPixel(x, 0),
                bitmap.getPixel(x, height - 1),
                bitmap.getPixel(0, y),
                bitmap.getPixel(width - 1, y)
            }) {
                int alpha = Color.alpha(pixel);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                // Counts a pixel as background when nearly transparent (alpha under 32) or when
                // all three channels exceed 218.
                if (alpha < 32 || (red > 218 && green > 218 && blue > 218)) {
                    lowInformation++;
                }
                samples++;
            }
        }
        return samples > 0 && lowInformation >= Math.ceil(samples * 0.75);
    }

    /**
     * Reads UTF-8 text in 8192-character chunks and throws once the running count passes limit. A
     * null stream, which HttpURLConnection gives for an error response without a body, becomes
     * "{}" so JSON parsing still succeeds and the caller's status check decides.
     */
    private String read(InputStream stream, int limit) throws Exception {
        if (stream == null) {
            return "{}";
        }
        StringBuilder builder = new StringBuilder(Math.min(limit, 64 * 1024));
        int total = 0;
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                total += count;
                if (total > limit) {
                    throw new IllegalStateException("Catalog response was too large.");
                }
                builder.append(buffer, 0, count);
            }
        }
        return builder.toString();
    }

    /**
     * Interrupts running tasks and drops cached bitmaps. Afterwards the pool rejects new work, so
     * search and image loads that reach execute fail on the caller's thread.
     */
    void close() {
        executor.shutdownNow();
        images.evictAll();
    }

    /**
     * Aggressive trimming empties the memory cache. Otherwise least recently used bitmaps are
     * evicted until the total is at most half the byte budget, never below 1.
     */
    void trimMemory(boolean aggressive) {
        if (aggressive) {
            images.evictAll();
        } else {
            images.trimToSize(Math.max(1, images.maxSize() / 2));
        }
    }
}
