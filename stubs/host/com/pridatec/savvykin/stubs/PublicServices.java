// Local stand-ins for the public services JustMyPick calls by fixed https host names: the U.S.
// Census geocoder, Nominatim, the two Overpass mirrors, Open Food Facts (product and search hosts),
// Open Products Facts, and the media host that serves product images and product/store pages.
// Every answer is computed from StubTables for the request at hand.
package com.pridatec.savvykin.stubs;

import com.pridatec.savvykin.stubs.LocalServer.Request;
import com.pridatec.savvykin.stubs.LocalServer.Response;
import com.pridatec.savvykin.stubs.StubTables.Address;
import com.pridatec.savvykin.stubs.StubTables.Listing;
import com.pridatec.savvykin.stubs.StubTables.Product;
import com.pridatec.savvykin.stubs.StubTables.Store;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Answers HTTPS requests for a fixed set of public hosts by dispatching on host and exact path in
 * handle, and building each reply from StubTables data for that request. Unknown hosts or paths
 * get a 404 JSON error. The only shared state is the images cache, filled once per barcode so that
 * repeated image requests reuse the same PNG bytes. Overpass, Nominatim and the community catalogs
 * all read StubTables.STORES or searchProducts, so results from each service agree with one
 * another.
 */
final class PublicServices {
    static final String CENSUS = "geocoding.geo.census.gov";
    static final String NOMINATIM = "nominatim.openstreetmap.org";
    static final String OVERPASS = "overpass-api.de";
    static final String OVERPASS_MIRROR = "overpass.maprva.org";
    static final String OFF = "world.openfoodfacts.org";
    static final String OFF_SEARCH = "search.openfoodfacts.org";
    static final String OPF = "world.openproductsfacts.org";

    /** Every https host this server answers for; HttpsRouting sends these here. */
    static final Set<String> HOSTS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            CENSUS, NOMINATIM, OVERPASS, OVERPASS_MIRROR, OFF, OFF_SEARCH, OPF, StubTables.MEDIA_HOST)));

    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    Response handle(String host, String path, Request request) {
        switch (host) {
            case CENSUS:
                if (path.equals("/geocoder/locations/onelineaddress")) return census(request);
                break;
            case NOMINATIM:
                if (path.equals("/search")) return nominatim(request);
                break;
            case OVERPASS:
            case OVERPASS_MIRROR:
                if (path.equals("/api/interpreter")) return overpass(request);
                break;
            case OFF:
            case OPF:
                if (path.startsWith("/api/v2/product/")) return communityProduct(host.equals(OFF), path, request);
                if (path.equals("/cgi/search.pl")) return communitySearchPl(host.equals(OFF), request);
                break;
            case OFF_SEARCH:
                if (path.equals("/search")) return offSearch(request);
                break;
            default:
                if (host.equals(StubTables.MEDIA_HOST)) return media(path);
        }
        return Response.json(404, Json.object("error", "No such path on " + host + ": " + path));
    }

    // ----- U.S. Census geocoder -----

    private Response census(Request request) {
        String address = request.param("address").trim();
        if (address.isEmpty()) {
            // This stub rejects only an empty address; the message names a 100-character limit,
            // but unlike the real geocoder, longer addresses are accepted here.
            return Response.json(400, Json.object("errors", List.of("Address cannot be empty and cannot exceed 100 characters")));
        }
        List<Object> matches = new ArrayList<>();
        for (Address match : StubTables.searchAddresses(address)) {
            if (matches.size() == 10) break;
            matches.add(Json.object(
                    "matchedAddress", match.matched(),
                    "coordinates", Json.object("x", match.lon, "y", match.lat),
                    "addressComponents", Json.object(
                            "fromAddress", match.number, "streetName", match.street.toUpperCase(Locale.US),
                            "city", match.city.toUpperCase(Locale.US), "state", match.state, "zip", match.zip)));
        }
        // The benchmark parameter is only echoed back in the input block, never checked, while the
        // real geocoder requires a valid benchmark.
        return Response.json(200, Json.object("result", Json.object(
                "input", Json.object(
                        "address", Json.object("address", address),
                        "benchmark", Json.object("benchmarkName", request.param("benchmark"))),
                "addressMatches", matches)));
    }

    // ----- Nominatim -----

    private Response nominatim(Request request) {
        String q = request.param("q").trim();
        if (q.isEmpty()) return Response.json(400, Json.object("error", Json.object("code", 400, "message", "Nothing to search for.")));
        int limit = clamp(parseInt(request.param("limit"), 10), 1, 40);
        boolean addressDetails = "1".equals(request.param("addressdetails"));
        boolean extraTags = "1".equals(request.param("extratags"));
        boolean nameDetails = "1".equals(request.param("namedetails"));
        double[] box = viewbox(request.param("viewbox"));
        boolean bounded = "1".equals(request.param("bounded")) && box != null;

        List<Object> results = new ArrayList<>();
        for (Address address : StubTables.searchAddresses(q)) {
            if (bounded && !inside(box, address.lat, address.lon)) continue;
            Map<String, Object> place = Json.object(
                    "place_id", 200_000_000L + StubTables.ADDRESSES.indexOf(address),
                    "licence", "Data © OpenStreetMap contributors, ODbL 1.0. http://osm.org/copyright",
                    "lat", coordinate(address.lat), "lon", coordinate(address.lon),
                    "category", "place", "type", "house", "addresstype", "place", "name", "",
                    "display_name", address.display());
            if (addressDetails) place.put("address", Json.object(
                    "house_number", address.number, "road", address.street, "city", address.city,
                    "state", StubTables.stateName(address.state), "postcode", address.zip,
                    "country", "United States", "country_code", "us"));
            results.add(place);
        }
        // "supermarket" (or a store name) finds stores whose kind or name holds every query word.
        List<String> terms = StubTables.words(q, true);
        List<Store> stores = new ArrayList<>();
        for (Store store : StubTables.STORES) {
            List<String> tokens = StubTables.words(store.name + " " + store.kindValue, false);
            boolean all = !terms.isEmpty();
            for (String term : terms) all &= tokens.contains(term);
            if (all && (!bounded || inside(box, store.lat, store.lon))) stores.add(store);
        }
        // Without bounded=1 the viewbox here only orders the matching stores by great-circle
        // distance from the box centre; address matches stay in StubTables order. The real
        // Nominatim uses the box as a ranking preference instead.
        if (box != null) {
            double centerLat = (box[1] + box[3]) / 2, centerLon = (box[0] + box[2]) / 2;
            stores.sort((a, b) -> Double.compare(
                    StubTables.haversineMeters(centerLat, centerLon, a.lat, a.lon),
                    StubTables.haversineMeters(centerLat, centerLon, b.lat, b.lon)));
        }
        for (Store store : stores) {
            Map<String, Object> place = Json.object(
                    "place_id", store.placeId,
                    "licence", "Data © OpenStreetMap contributors, ODbL 1.0. http://osm.org/copyright",
                    "osm_type", store.osmType, "osm_id", store.osmId,
                    "lat", coordinate(store.lat), "lon", coordinate(store.lon),
                    "category", store.kindKey, "type", store.kindValue, "addresstype", store.kindKey,
                    "name", store.name,
                    "display_name", store.name + ", " + store.houseNumber + ", " + store.street + ", " + store.city + ", "
                            + StubTables.stateName(store.state) + ", " + store.postcode + ", United States");
            if (addressDetails) place.put("address", Json.object(
                    store.kindKey, store.name, "house_number", store.houseNumber, "road", store.street,
                    "city", store.city, "state", StubTables.stateName(store.state), "postcode", store.postcode,
                    "country", "United States", "country_code", "us"));
            if (extraTags) place.put("extratags", Json.object("website", store.pageUrl(), "opening_hours", store.hours));
            if (nameDetails) place.put("namedetails", Json.object("name", store.name));
            results.add(place);
        }
        return Response.json(200, results.size() > limit ? results.subList(0, limit) : results);
    }

    /** "minLon,maxLat,maxLon,minLat" (corners in either order) → {minLon, minLat, maxLon, maxLat}. */
    private static double[] viewbox(String value) {
        String[] parts = value.split(",");
        if (parts.length != 4) return null;
        try {
            double x1 = Double.parseDouble(parts[0].trim()), y1 = Double.parseDouble(parts[1].trim());
            double x2 = Double.parseDouble(parts[2].trim()), y2 = Double.parseDouble(parts[3].trim());
            return new double[] {Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2)};
        } catch (NumberFormatException bad) {
            return null;
        }
    }

    private static boolean inside(double[] box, double lat, double lon) {
        return lon >= box[0] && lat >= box[1] && lon <= box[2] && lat <= box[3];
    }

    // ----- Overpass -----

    private static final Pattern STATEMENT = Pattern.compile(
            "nwr\\(around:([0-9.]+),\\s*(-?[0-9.]+),\\s*(-?[0-9.]+)\\)((?:\\[[^\\]]*\\])*)\\s*;");
    private static final Pattern FILTER = Pattern.compile("\\[\"([^\"]+)\"(?:(=|~)\"([^\"]*)\"(,i)?)?\\]");

    /**
     * Reads each "nwr(around:R,lat,lon)[filters];" statement of the query and answers the stores
     * within R metres (haversine) whose tags satisfy all of that statement's filters.
     */
    private Response overpass(Request request) {
        String query = request.form("data");
        if (query.isEmpty()) query = request.param("data");
        // Only statements of the form nwr(around:R,lat,lon)[filters]; are read, and all other
        // Overpass QL (settings such as [out:json], other selectors, set operations) is ignored.
        // If no such statement is found, the reply is a 400 error.
        Matcher statements = STATEMENT.matcher(query);
        List<Object> elements = new ArrayList<>();
        Set<String> added = new LinkedHashSet<>();
        boolean any = false;
        while (statements.find()) {
            any = true;
            double radius = Double.parseDouble(statements.group(1));
            double lat = Double.parseDouble(statements.group(2));
            double lon = Double.parseDouble(statements.group(3));
            String filters = statements.group(4);
            for (Store store : StubTables.STORES) {
                if (added.contains(store.id)) continue;
                if (StubTables.haversineMeters(lat, lon, store.lat, store.lon) > radius) continue;
                if (!matchesFilters(store.tags(), filters)) continue;
                added.add(store.id);
                Map<String, Object> element = Json.object("type", store.osmType, "id", store.osmId);
                // Output statements are ignored, so nodes always carry lat/lon and ways or
                // relations always carry a center, as if every query ended with out center. The
                // reply is always JSON, even though real Overpass defaults to XML when [out:json]
                // is absent.
                if (store.osmType.equals("node")) {
                    element.put("lat", store.lat);
                    element.put("lon", store.lon);
                } else {
                    element.put("center", Json.object("lat", store.lat, "lon", store.lon));
                }
                element.put("tags", store.tags());
                elements.add(element);
            }
        }
        if (!any) {
            return Response.text(400, "text/plain; charset=utf-8",
                    "Error: line 1: parse error: this stand-in understands nwr(around:R,lat,lon)[filters]; statements only\n");
        }
        return Response.json(200, Json.object(
                "version", 0.6, "generator", "Overpass API (JustMyPick local stand-in)",
                "osm3s", Json.object("copyright", "The data included in this document is from www.openstreetmap.org. The data is made available under ODbL."),
                "elements", elements));
    }

    /**
     * Each filter must hold: ["k"] needs the tag, ["k"="v"] an exact value, ["k"~"re"] a Java
     * regex found anywhere in the value, and ",i" makes the match case-insensitive. A filter
     * string with no filters matches every store in range.
     */
    private static boolean matchesFilters(Map<String, String> tags, String filters) {
        Matcher filter = FILTER.matcher(filters);
        while (filter.find()) {
            String value = tags.get(filter.group(1));
            if (value == null) return false;
            if (filter.group(2) == null) continue; // ["key"]: the tag only has to exist
            if (filter.group(2).equals("=")) {
                if (!value.equals(filter.group(3))) return false;
            } else {
                int flags = filter.group(4) != null ? Pattern.CASE_INSENSITIVE : 0;
                if (!Pattern.compile(filter.group(3), flags).matcher(value).find()) return false;
            }
        }
        return true;
    }

    // ----- Open Food Facts / Open Products Facts -----

    private Response communityProduct(boolean food, String path, Request request) {
        // A trailing .json is stripped, so /api/v2/product/123.json and /api/v2/product/123 look
        // up the same barcode. A miss still answers with HTTP 200 and status 0.
        String code = path.substring("/api/v2/product/".length()).replaceFirst("\\.json$", "");
        Product found = null;
        for (Product product : StubTables.searchProducts(code, food, !food)) {
            if (StubTables.sameBarcode(product.barcode, code)) { found = product; break; }
        }
        List<String> fields = fields(request.param("fields"));
        if (found == null) {
            return Response.json(200, Json.object("code", code, "status", 0, "status_verbose", "product not found"));
        }
        return Response.json(200, Json.object("code", found.barcode, "product", raw(found, food, fields),
                "status", 1, "status_verbose", "product found"));
    }

    private Response communitySearchPl(boolean food, Request request) {
        // The reply is always JSON whether or not json=1 is passed, whereas real search.pl serves
        // HTML unless JSON is asked for.
        String terms = request.param("search_terms");
        int pageSize = clamp(parseInt(request.param("page_size"), 24), 1, 100);
        int page = Math.max(1, parseInt(request.param("page"), 1));
        List<Product> found = StubTables.searchProducts(terms, food, !food);
        List<Object> products = new ArrayList<>();
        for (Product product : page(found, page, pageSize)) products.add(raw(product, food, fields(request.param("fields"))));
        return Response.json(200, Json.object("count", found.size(), "page", page, "page_count", products.size(),
                "page_size", pageSize, "skip", (page - 1) * pageSize, "products", products));
    }

    private Response offSearch(Request request) {
        Map<String, Object> body;
        try {
            body = request.method.equals("POST") ? Json.parseObject(request.body) : new LinkedHashMap<>();
        } catch (IllegalArgumentException bad) {
            return Response.json(400, Json.object("detail", "Request body is not valid JSON."));
        }
        // A q key in a POSTed body takes priority over the query parameter, and the same applies
        // to page, page_size and fields. A GET ignores the body entirely.
        String q = body.containsKey("q") ? Json.str(body, "q") : request.param("q");
        Double size = Json.num(body, "page_size");
        Double pageNumber = Json.num(body, "page");
        int pageSize = clamp(size != null ? size.intValue() : parseInt(request.param("page_size"), 10), 1, 100);
        int page = Math.max(1, pageNumber != null ? pageNumber.intValue() : parseInt(request.param("page"), 1));
        List<String> fields = new ArrayList<>();
        List<Object> requested = Json.arr(body, "fields");
        if (requested != null) for (Object field : requested) fields.add(String.valueOf(field));
        else fields = fields(request.param("fields"));
        List<Product> found = StubTables.searchProducts(q, true, false);
        List<Object> hits = new ArrayList<>();
        for (Product product : page(found, page, pageSize)) hits.add(raw(product, true, fields));
        return Response.json(200, Json.object("hits", hits, "count", found.size(), "page", page,
                "page_size", pageSize, "page_count", (found.size() + pageSize - 1) / pageSize, "is_count_exact", true));
    }

    /**
     * Pages past the end give an empty list rather than an error. For example, with 30 results,
     * page 3 and size 24, from is min(30, 48) = 30, so the slice is empty.
     */
    private static List<Product> page(List<Product> all, int page, int pageSize) {
        int from = Math.min(all.size(), (page - 1) * pageSize);
        return all.subList(from, Math.min(all.size(), from + pageSize));
    }

    private static List<String> fields(String csv) {
        List<String> out = new ArrayList<>();
        for (String field : csv.split(",")) if (!field.trim().isEmpty()) out.add(field.trim());
        return out;
    }

    /** A record in the community catalogs' raw field names, limited to the fields asked for. */
    private static Map<String, Object> raw(Product product, boolean food, List<String> fields) {
        // Only these eleven fields exist, so asking for any other field simply drops it.
        // generic_name is the last entry of the comma-separated categories rather than a stored
        // name, and nutriscore_grade is empty for the products catalog.
        Map<String, Object> all = Json.object(
                "code", product.barcode,
                "product_name", product.name,
                "generic_name", lastCategory(product),
                "brands", product.brand,
                "quantity", product.quantity,
                "categories", product.categories,
                "ingredients_text", product.ingredients,
                "allergens", product.allergens.isEmpty() ? "" : "en:" + String.join(",en:", product.allergens.split(",\\s*")),
                "nutriscore_grade", food ? product.nutritionGrade.toLowerCase(Locale.ROOT) : "",
                "image_front_url", product.imageUrl(),
                "last_modified_t", product.lastModified);
        if (fields.isEmpty()) return all;
        Map<String, Object> picked = new LinkedHashMap<>();
        for (String field : fields) if (all.containsKey(field)) picked.put(field, all.get(field));
        return picked;
    }

    private static String lastCategory(Product product) {
        String[] parts = product.categories.split(",");
        return parts[parts.length - 1].trim();
    }

    // ----- media host: images, product pages, store pages -----

    private Response media(String path) {
        Matcher image = Pattern.compile("/images/(\\d{8,14})\\.png").matcher(path);
        if (image.matches()) {
            Product product = StubTables.productByBarcode(image.group(1));
            if (product == null) return Response.text(404, "text/plain; charset=utf-8", "No image for " + image.group(1) + "\n");
            return Response.bytes(200, "image/png", images.computeIfAbsent(product.barcode, code -> productPng(product.color)));
        }
        Matcher productPage = Pattern.compile("/product/(\\d{8,14})").matcher(path);
        if (productPage.matches()) {
            Product product = StubTables.productByBarcode(productPage.group(1));
            if (product == null) return Response.text(404, "text/html; charset=utf-8", page("Product not found", "<p>No product has barcode " + productPage.group(1) + ".</p>"));
            StringBuilder body = new StringBuilder()
                    .append("<img src=\"").append(product.imageUrl()).append("\" alt=\"\" width=\"300\">")
                    .append("<p>Brand: ").append(html(product.brand)).append("<br>Size: ").append(html(product.quantity))
                    .append("<br>Barcode: ").append(product.barcode).append("<br>Categories: ").append(html(product.categories)).append("</p>");
            if (!product.ingredients.isEmpty()) body.append("<p>Ingredients: ").append(html(product.ingredients)).append("</p>");
            if (!product.allergens.isEmpty()) body.append("<p>Allergens: ").append(html(product.allergens)).append("</p>");
            body.append("<h2>Shelf listings</h2><ul>");
            for (Listing listing : product.listings.values()) {
                body.append("<li>").append(html(StubTables.chainName(listing.chain))).append(": ").append(money(listing.price)).append(", ")
                        .append(listing.stock).append(" on hand</li>");
            }
            return Response.text(200, "text/html; charset=utf-8", page(product.displayName(), body.append("</ul>").toString()));
        }
        Matcher storePage = Pattern.compile("/store/([a-z0-9-]+)(?:/item/(\\d{8,14}))?").matcher(path);
        if (storePage.matches()) {
            Store store = StubTables.storeById(storePage.group(1));
            if (store == null) return Response.text(404, "text/html; charset=utf-8", page("Store not found", "<p>No store " + html(storePage.group(1)) + ".</p>"));
            StringBuilder body = new StringBuilder().append("<p>").append(html(store.address())).append("<br>Hours: ")
                    .append(html(store.hours)).append("</p>");
            if (storePage.group(2) != null) {
                Product product = StubTables.productByBarcode(storePage.group(2));
                Listing listing = product == null ? null : product.listings.get(store.chain());
                if (listing == null) {
                    return Response.text(404, "text/html; charset=utf-8", page(store.name, body + "<p>This store has no listing for that item.</p>"));
                }
                body.append("<h2>").append(html(product.displayName())).append("</h2><p>Price: ").append(money(listing.price))
                        .append("<br>Availability: ").append(listing.availability()).append("<br>On hand: ").append(listing.stock).append("</p>");
                return Response.text(200, "text/html; charset=utf-8", page(store.name + " — " + product.displayName(), body.toString()));
            }
            body.append("<h2>Items on the shelf</h2><ul>");
            for (Product product : StubTables.PRODUCTS) {
                Listing listing = product.listings.get(store.chain());
                if (listing == null) continue;
                body.append("<li><a href=\"").append(store.pageUrl()).append("/item/").append(product.barcode).append("\">")
                        .append(html(product.displayName())).append("</a>: ").append(money(listing.price)).append(", ")
                        .append(listing.availability().toLowerCase(Locale.US)).append("</li>");
            }
            return Response.text(200, "text/html; charset=utf-8", page(store.name, body.append("</ul>").toString()));
        }
        return Response.text(404, "text/plain; charset=utf-8", "Not found: " + path + "\n");
    }

    private static String page(String title, String body) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1>" + body + "</body></html>\n";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String money(double value) { return String.format(Locale.US, "$%.2f", value); }

    /**
     * A 600×400 PNG: a package-coloured block with a lighter label band, on a white border, so the
     * app's presentation check (size, aspect, near-white edges) accepts it.
     */
    static byte[] productPng(int rgb) {
        int width = 600, height = 400;
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int lr = (r + 3 * 255) / 4, lg = (g + 3 * 255) / 4, lb = (b + 3 * 255) / 4;
        byte[] raw = new byte[height * (1 + width * 3)];
        int at = 0;
        for (int y = 0; y < height; y++) {
            raw[at++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                boolean block = x >= 150 && x < 450 && y >= 50 && y < 350;
                boolean band = block && y >= 160 && y < 240;
                raw[at++] = (byte) (band ? lr : block ? r : 255);
                raw[at++] = (byte) (band ? lg : block ? g : 255);
                raw[at++] = (byte) (band ? lb : block ? b : 255);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;  // bit depth
        header[9] = 2;  // colour type: RGB
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        out.writeBytes(length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] sum = new byte[4];
        putInt(sum, 0, (int) crc.getValue());
        out.writeBytes(sum);
    }

    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }

    // ----- small helpers -----

    private static String coordinate(double value) { return String.format(Locale.US, "%.7f", value); }

    static int parseInt(String value, int fallback) {
        try { return Integer.parseInt(value.trim()); } catch (Exception bad) { return fallback; }
    }

    static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
