// Local stand-in for JustMyPick's own backend (the v1/... paths): catalog search and store
// listings from StubTables, a plain in-memory sign-in service with bearer tokens, the per-account
// shopping-list backup with revisions, a mail service that writes to an outbox, unpaid billing
// status, and a product-question answerer built from the question and the product it is sent.
package com.pridatec.savvykin.stubs;

import com.pridatec.savvykin.stubs.LocalServer.Request;
import com.pridatec.savvykin.stubs.LocalServer.Response;
import com.pridatec.savvykin.stubs.StubTables.Listing;
import com.pridatec.savvykin.stubs.StubTables.Product;
import com.pridatec.savvykin.stubs.StubTables.Store;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BackendApi {
    private static final class Account {
        final String id, email;
        String password, firstName, lastName, pendingCode = "";
        boolean emailVerified;
        Map<String, Object> listData;
        long listRevision;
        String listUpdatedAt = "";
        Account(String id, String email) { this.id = id; this.email = email; }
        Map<String, Object> user() {
            return Json.object("id", id, "email", email, "firstName", firstName, "lastName", lastName, "emailVerified", emailVerified);
        }
    }

    private final SecureRandom random = new SecureRandom();
    /**
     * Accounts, tokens and the outbox live only in these in-memory maps, so every account, session
     * and sent message is lost when the host process ends. A sign-in service that people come back
     * to has to keep accounts in lasting storage, and this one does not.
     */
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final List<Map<String, Object>> outbox = new ArrayList<>();

    synchronized List<Map<String, Object>> outbox() { return new ArrayList<>(outbox); }

    Response handle(Request request) {
        String path = request.path;
        String method = request.method;
        try {
            switch (path) {
                case "v1/catalog/search": return method.equals("GET") ? catalogSearch(request) : notAllowed();
                case "v1/web-listings": return method.equals("POST") ? webListings(request) : notAllowed();
                case "v1/product-questions": return method.equals("POST") ? productQuestion(request) : notAllowed();
                case "v1/auth/register": return method.equals("POST") ? register(request) : notAllowed();
                case "v1/auth/login": return method.equals("POST") ? login(request) : notAllowed();
                case "v1/auth/logout": return method.equals("POST") ? logout(request) : notAllowed();
                case "v1/auth/verification-email": return method.equals("POST") ? sendVerification(request) : notAllowed();
                case "v1/auth/verify-email": return method.equals("POST") ? verifyEmail(request) : notAllowed();
                case "v1/me": return method.equals("DELETE") ? deleteAccount(request) : notAllowed();
                case "v1/shopping-list":
                    if (method.equals("GET")) return getList(request);
                    return method.equals("PUT") ? putList(request) : notAllowed();
                case "v1/account-created": return method.equals("POST") ? accountCreatedEmail(request) : notAllowed();
                case "v1/shopping-list-email": return method.equals("POST") ? shoppingListEmail(request) : notAllowed();
                case "v1/billing/status": return method.equals("GET") ? billingStatus(request) : notAllowed();
                case "v1/billing/google/verify": return method.equals("POST") ? billingVerify(request) : notAllowed();
                default: return error(404, "Not found.");
            }
        } catch (IllegalArgumentException badJson) {
            return error(400, "The request body is not valid JSON.");
        }
    }

    // ----- catalog -----

    private Response catalogSearch(Request request) {
        String q = request.param("q").trim();
        if (q.isEmpty()) return error(400, "Enter a product name, brand or barcode.");
        String location = request.param("location").trim();
        String area = location.isEmpty() ? "your saved area" : location;
        List<String> retailers = new ArrayList<>();
        for (String name : request.param("retailers").split("\\|")) if (!name.trim().isEmpty()) retailers.add(name.trim());
        List<String> known = new ArrayList<>();
        for (String name : retailers) if (!StubTables.chainOf(name).isEmpty()) known.add(name);

        // Matches come only from the fixed rows in StubTables, so a product that is not in those
        // rows is never found. The same StubTables lookup feeds the listing check, the question
        // answerer and this search.
        List<Product> found = StubTables.searchProducts(q, false, false);
        List<Object> products = new ArrayList<>();
        for (Product product : found) {
            Map<String, Object> item = Json.object(
                    "id", "jmp:" + product.barcode, "barcode", product.barcode, "name", product.name, "brand", product.brand,
                    "quantity", product.quantity, "categories", product.categories, "ingredients", product.ingredients,
                    "allergens", product.allergens, "nutritionGrade", product.nutritionGrade,
                    "imageUrl", product.imageUrl(),
                    "imageProvenance", product.authorizedImage ? "manufacturer_official" : "community_contributed",
                    "imageSourcePage", product.pageUrl(),
                    "imageLicenseStatus", product.authorizedImage ? "licensed" : "review_required",
                    "source", "JustMyPick local catalog", "sourceUrl", product.pageUrl(),
                    "sourceUpdatedAt", Instant.ofEpochSecond(product.lastModified).toString());
            if (!known.isEmpty()) {
                // Local popularity: the share of the shopper's saved stores whose shelves list it.
                List<String> listedAt = new ArrayList<>();
                for (String name : known) if (product.listings.containsKey(StubTables.chainOf(name))) listedAt.add(name);
                item.put("localPopularityScore", Math.round(100.0 * listedAt.size() / known.size()));
                item.put("localPopularityArea", area);
                item.put("localPopularityEvidence", listedAt.isEmpty()
                        ? "Not listed at any of your " + known.size() + " saved stores."
                        : "Listed at " + listedAt.size() + " of your " + known.size() + " saved stores: " + String.join(", ", listedAt) + ".");
                item.put("localPopularitySourceUrl", product.pageUrl());
            }
            products.add(item);
        }
        String notice;
        if (found.isEmpty()) {
            notice = "No product in the JustMyPick local catalog matched \"" + q + "\".";
        } else {
            notice = found.size() + (found.size() == 1 ? " product" : " products") + " matched \"" + q + "\" in the JustMyPick local catalog. "
                    + (known.isEmpty()
                    ? "No saved stores were sent, so no local popularity signal is shown for " + area + "."
                    : "Shelf listings were checked at " + known.size() + " of your " + retailers.size() + " saved stores near " + area + ".");
        }
        return Response.json(200, Json.object("products", products, "retrievedAt", Instant.now().toString(), "notice", notice));
    }

    private Response webListings(Request request) {
        Map<String, Object> body = Json.parseObject(request.body);
        String query = Json.str(body, "query").trim();
        String location = Json.str(body, "location").trim();
        List<Object> retailers = Json.arr(body, "retailers");
        if (query.isEmpty()) return error(400, "Enter a product to check.");
        if (retailers == null) retailers = new ArrayList<>();
        Product product = exactProduct(query);
        StringBuilder answer = new StringBuilder();
        answer.append("Checked ").append(retailers.size()).append(retailers.size() == 1 ? " retailer" : " retailers")
                .append(" for \"").append(query).append("\"").append(location.isEmpty() ? "" : " near " + location).append(".\n");
        List<Object> sources = new ArrayList<>();
        boolean anyExact = false;
        for (Object retailerValue : retailers) {
            String descriptor = String.valueOf(retailerValue).trim();
            int at = descriptor.indexOf(" at ");
            String name = at >= 0 ? descriptor.substring(0, at).trim() : descriptor;
            String place = at >= 0 ? descriptor.substring(at + 4).trim() : "";
            String chain = StubTables.chainOf(name);
            Listing listing = product == null || chain.isEmpty() ? null : product.listings.get(chain);
            Store store = chain.isEmpty() ? null : branch(chain, place);
            answer.append("\nSTORE: ").append(descriptor).append('\n');
            if (product == null || listing == null) {
                String why = product == null ? "No product in the catalog matched \"" + query + "\"."
                        : chain.isEmpty() ? name + " is not a retailer with shelf listings in this service."
                        : name + " has no shelf listing for " + product.displayName() + ".";
                unconfirmed(answer, "NONE", "NOT CONFIRMED", why);
            } else if (store == null) {
                unconfirmed(answer, "PARTIAL", product.displayName() + " (" + product.quantity + ")",
                        name + " lists this product, but the store at " + (place.isEmpty() ? "this location" : place)
                                + " is not in the store directory, so this branch cannot be confirmed.");
            } else {
                anyExact = true;
                String url = store.pageUrl() + "/item/" + product.barcode;
                answer.append("MATCH: EXACT\n")
                        .append("PRODUCT: ").append(product.displayName()).append(" (").append(product.quantity)
                        .append(", UPC ").append(product.barcode).append(")\n")
                        .append("PRICE: ").append(PublicServices.money(listing.price)).append('\n')
                        .append("AVAILABILITY: ").append(listing.availability()).append('\n')
                        .append("STOCK: ").append(listing.stock).append('\n')
                        .append("EVIDENCE: The shelf listing for ").append(store.name).append(", ").append(store.address())
                        .append(" shows ").append(PublicServices.money(listing.price)).append(" with ").append(listing.stock)
                        .append(" on hand at check time.\n")
                        .append("SOURCE: ").append(url).append('\n');
                sources.add(Json.object("title", store.name + " — " + product.displayName(), "url", url));
            }
        }
        return Response.json(200, Json.object("answer", answer.toString().trim(), "sources", sources,
                "checkedAt", Instant.now().toString(), "verified", anyExact));
    }

    private static void unconfirmed(StringBuilder answer, String match, String product, String evidence) {
        answer.append("MATCH: ").append(match).append('\n')
                .append("PRODUCT: ").append(product).append('\n')
                .append("PRICE: CANNOT BE CONFIRMED\n")
                .append("AVAILABILITY: UNKNOWN\n")
                .append("STOCK: CANNOT BE CONFIRMED\n")
                .append("EVIDENCE: ").append(evidence).append('\n')
                .append("SOURCE: CANNOT BE CONFIRMED\n");
    }

    /** The product a listing check is about: an exact barcode, or the best product holding every query word. */
    private static Product exactProduct(String query) {
        List<Product> found = StubTables.searchProducts(query, false, false);
        if (found.isEmpty()) return null;
        Product best = found.get(0);
        if (query.matches("\\d{8,14}")) return best;
        List<String> tokens = StubTables.words(best.searchableText(), false);
        for (String term : StubTables.words(query, true)) if (!StubTables.containsTerm(tokens, term)) return null;
        return best;
    }

    /**
     * The store branch a retailer descriptor names: by street address (house number, street and
     * ZIP words all present) or, for "coordinates LAT, LON", the branch within 150 m.
     */
    private static Store branch(String chain, String place) {
        Matcher coordinates = Pattern.compile("coordinates\\s+(-?[0-9.]+),\\s*(-?[0-9.]+)").matcher(place);
        List<String> placeWords = StubTables.words(place, false);
        for (Store store : StubTables.STORES) {
            if (!store.chain().equals(chain)) continue;
            if (coordinates.find(0)) {
                double lat = Double.parseDouble(coordinates.group(1)), lon = Double.parseDouble(coordinates.group(2));
                if (StubTables.haversineMeters(lat, lon, store.lat, store.lon) <= 150) return store;
                continue;
            }
            if (placeWords.containsAll(StubTables.words(store.houseNumber + " " + store.street + " " + store.postcode, false))) return store;
        }
        return null;
    }

    // ----- product questions -----

    private static final Set<String> PRICE_WORDS = words("price prices cost costs cheap cheaper cheapest expensive deal pay paying online spend save saving savings dollar");
    private static final Set<String> SIZE_WORDS = words("size big large small ounce ounces oz count pack package measure weight quantity unit per volume gallon pound lb");
    private static final Set<String> RATING_WORDS = words("rating rated review reviews good star stars quality worth");
    private static final Set<String> INGREDIENT_WORDS = words("ingredient ingredients contain contains allergen allergens allergy allergic gluten nut nuts peanut peanuts milk dairy lactose egg eggs wheat soy vegan nutrition healthy sugar");
    private static final Set<String> WHERE_WORDS = words("where which stores store sell sells carry carries stock available availability find");

    private static Set<String> words(String text) { return new HashSet<>(StubTables.words(text, false)); }

    private Response productQuestion(Request request) {
        Map<String, Object> body = Json.parseObject(request.body);
        String question = Json.str(body, "question").trim();
        Map<String, Object> product = Json.obj(body, "product");
        if (question.isEmpty()) return error(400, "Enter a product question first.");
        if (product == null) return error(400, "Choose a product before asking about it.");
        String brand = Json.str(product, "brand").trim();
        String label = (brand + " " + Json.str(product, "name").trim()).trim();
        String pack = Json.str(product, "packDescription").trim();
        String measure = Json.str(product, "totalMeasure").trim();
        String store = Json.str(product, "storeName").trim();
        if (store.isEmpty()) store = "the selected store";
        Double inStore = Json.num(product, "inStorePrice");
        Double online = Json.num(product, "onlinePrice");
        Double rating = Json.num(product, "displayedRating");
        Set<String> asked = words(question);
        Product catalog = catalogMatch(brand, Json.str(product, "name"));

        List<String> parts = new ArrayList<>();
        List<Object> sources = new ArrayList<>();
        // The answer is built only by matching the question's words against the five fixed word
        // sets above, then filling sentences from the product fields the client sent and the
        // StubTables row. Nothing else shapes the reply, and a question that uses none of these
        // words gets the fallback sentence.
        if (intersects(asked, PRICE_WORDS)) {
            if (inStore != null && online != null) {
                double difference = Math.abs(inStore - online);
                parts.add("At " + store + ", " + label + " is " + PublicServices.money(inStore) + " in store and "
                        + PublicServices.money(online) + " online"
                        + (difference < 0.005 ? ", the same either way." : "; buying " + (inStore < online ? "in store" : "online")
                        + " saves " + PublicServices.money(difference) + "."));
            } else if (inStore != null) {
                parts.add("At " + store + ", " + label + " is " + PublicServices.money(inStore) + " in store; no online price is listed.");
            } else if (online != null) {
                parts.add("At " + store + ", " + label + " is " + PublicServices.money(online) + " online; no in-store price is listed.");
            } else {
                parts.add(store + " has no price listed for " + label + ".");
            }
            sources.add(Json.object("title", store + " in-store and online price record"));
        }
        if (intersects(asked, SIZE_WORDS)) {
            String size = pack.isEmpty() ? measure : measure.isEmpty() ? pack : pack + " (" + measure + ")";
            parts.add(label + " comes as " + (size.isEmpty() ? "an unlisted package size" : size) + "." + unitPrice(measure, inStore, store));
            sources.add(Json.object("title", "Package details sent with this product"));
        }
        if (intersects(asked, RATING_WORDS) && rating != null) {
            parts.add("Its displayed rating is " + String.format(Locale.US, "%.1f", rating) + " out of 5.");
            sources.add(Json.object("title", "Displayed shopper rating"));
        }
        if (intersects(asked, INGREDIENT_WORDS)) {
            if (catalog == null) {
                parts.add("No ingredient or allergen record for " + label + " is in the local catalog, so that cannot be confirmed.");
            } else {
                parts.add(ingredientAnswer(catalog, asked));
                sources.add(Json.object("title", "JustMyPick local catalog — " + catalog.displayName()));
            }
        }
        if (intersects(asked, WHERE_WORDS) && catalog != null) {
            List<String> carriers = new ArrayList<>();
            for (Listing listing : catalog.listings.values()) {
                if (listing.stock > 0) carriers.add(StubTables.chainName(listing.chain) + " (" + PublicServices.money(listing.price) + ")");
            }
            parts.add(carriers.isEmpty() ? "No listed retailer has " + catalog.displayName() + " in stock."
                    : catalog.displayName() + " is on the shelf at " + String.join(", ", carriers) + ".");
            sources.add(Json.object("title", "Retailer shelf listings for " + catalog.displayName()));
        }
        if (parts.isEmpty()) {
            parts.add("I can answer questions about the price, package size, rating, ingredients, allergens and stores for "
                    + label + ". Your question (\"" + question + "\") did not ask about any of these.");
        }
        return Response.json(200, Json.object("answer", String.join(" ", parts), "sources", sources));
    }

    private static boolean intersects(Set<String> a, Set<String> b) {
        for (String word : a) if (b.contains(word)) return true;
        return false;
    }

    private static final Pattern MEASURE = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)\\s*([A-Za-z][A-Za-z .]*)");

    /** " That is $0.21 per oz at Giant." when the measure starts with a number and a price is known. */
    private static String unitPrice(String measure, Double price, String store) {
        Matcher match = MEASURE.matcher(measure);
        if (price == null || !match.find()) return "";
        double amount = Double.parseDouble(match.group(1));
        if (amount <= 0) return "";
        String unit = match.group(2).trim().replaceAll("\\s+", " ");
        return " That is " + String.format(Locale.US, "$%.3f", price / amount) + " per " + unit + " at " + store + ".";
    }

    private static Product catalogMatch(String brand, String name) {
        for (Product candidate : StubTables.searchProducts(brand + " " + name, false, false)) {
            if (candidate.brand.equalsIgnoreCase(brand)) return candidate;
        }
        return null;
    }

    private static String ingredientAnswer(Product catalog, Set<String> asked) {
        StringBuilder out = new StringBuilder();
        String text = (catalog.ingredients + " " + catalog.allergens).toLowerCase(Locale.US);
        Set<String> contained = words(text);
        for (String word : Arrays.asList("peanut", "nut", "milk", "egg", "wheat", "soy", "sugar", "gluten", "dairy", "lactose")) {
            if (!asked.contains(word)) continue;
            String lookFor = word.equals("gluten") ? "wheat" : word.equals("dairy") || word.equals("lactose") ? "milk" : word;
            out.append(contained.contains(lookFor) ? catalog.displayName() + " lists " + lookFor + ". "
                    : lookFor.substring(0, 1).toUpperCase(Locale.US) + lookFor.substring(1) + " is not listed in the ingredients or allergens of "
                    + catalog.displayName() + ". ");
        }
        out.append(catalog.ingredients.isEmpty() ? "No ingredient list is recorded for " + catalog.displayName() + "."
                : "Ingredients: " + catalog.ingredients);
        out.append(catalog.allergens.isEmpty() ? " No allergens are declared." : " Allergens: " + catalog.allergens + ".");
        if (!catalog.nutritionGrade.isEmpty()) out.append(" Nutri-Score ").append(catalog.nutritionGrade).append('.');
        return out.toString();
    }

    // ----- sign-in -----

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private synchronized Response register(Request request) {
        Map<String, Object> body = Json.parseObject(request.body);
        String email = Json.str(body, "email").trim().toLowerCase(Locale.ROOT);
        String password = Json.str(body, "password");
        if (!EMAIL.matcher(email).matches()) return error(400, "Enter a valid email address.");
        if (password.length() < 12 || password.length() > 128) return error(400, "Use a password of 12–128 characters.");
        if (accountsByEmail.containsKey(email)) return error(409, "An account with this email already exists. Sign in instead.");
        Account account = new Account("u_" + hex(8), email);
        account.password = password;
        account.firstName = Json.str(body, "firstName").trim();
        account.lastName = Json.str(body, "lastName").trim();
        accountsByEmail.put(email, account);
        return Response.json(201, Json.object("token", newToken(account), "user", account.user()));
    }

    private synchronized Response login(Request request) {
        Map<String, Object> body = Json.parseObject(request.body);
        Account account = accountsByEmail.get(Json.str(body, "email").trim().toLowerCase(Locale.ROOT));
        if (account == null || !account.password.equals(Json.str(body, "password"))) {
            return error(401, "Email or password is not correct.");
        }
        return Response.json(200, Json.object("token", newToken(account), "user", account.user()));
    }

    private synchronized Response logout(Request request) {
        Account account = signedIn(request);
        if (account == null) return unauthorized();
        accountsByToken.remove(bearer(request));
        return Response.json(200, Json.object("signedOut", true));
    }

    private synchronized Response sendVerification(Request request) {
        Account account = signedIn(request);
        if (account == null) return unauthorized();
        if (account.emailVerified) return error(409, "This email address is already verified.");
        // The code is a random six-digit number between 000000 and 999999 and is kept on the
        // account until it is verified. Asking again replaces it, so only the most recent code is
        // accepted.
        account.pendingCode = String.format("%06d", random.nextInt(1_000_000));
        Map<String, Object> message = mail("verification", account.email, "Your JustMyPick verification code",
                "Your JustMyPick verification code is " + account.pendingCode
                        + ". Enter it in Profile → Cloud account → Verify email.");
        // The code is also copied onto the outbox message itself, so anything reading outbox() can
        // complete verification without a real mailbox. No email is sent.
        message.put("code", account.pendingCode);
        return Response.json(202, Json.object("sent", true, "messageId", message.get("id")));
    }

    private synchronized Response verifyEmail(Request request) {
        Account account = signedIn(request);
        if (account == null) return unauthorized();
        String code = Json.str(Json.parseObject(request.body), "code").trim();
        if (account.emailVerified) return Response.json(200, Json.object("emailVerified", true));
        if (account.pendingCode.isEmpty()) return error(400, "Request a verification code first.");
        if (!account.pendingCode.equals(code)) return error(400, "That verification code is not correct.");
        account.emailVerified = true;
        account.pendingCode = "";
        return Response.json(200, Json.object("emailVerified", true, "user", account.user()));
    }

    private synchronized Response deleteAccount(Request request) {
        Account account = signedIn(request);
        if (account == null) return unauthorized();
        if (!account.password.equals(Json.str(Json.parseObject(request.body), "password"))) {
            return error(403, "The password is not correct.");
        }
        accountsByEmail.remove(account.email);
        accountsByToken.values().removeIf(owner -> owner == account);
        return Response.json(200, Json.object("deleted", true));
    }

    // ----- shopping-list backup -----

    private synchronized Response getList(Request request) {
        Account account = signedIn(request);
        if (account == null) return unauthorized();
        return Response.json(200, Json.object("data", account.listData, "revision", account.listRevision,
                "updatedAt", account.listUpdatedAt));
    }

    private synchronized Response putList(Request request) {
        Account account = signedIn(request);
        if (account == null) return unauthorized();
        Map<String, Object> body = Json.parseObject(request.body);
        Map<String, Object> data = Json.obj(body, "data");
        Double base = Json.num(body, "baseRevision");
        if (data == null) return error(400, "Backup data must be a JSON object.");
        if (base == null || base.longValue() != account.listRevision) {
            return Response.json(409, Json.object("error", "The cloud list has changed since this phone last synced.",
                    "revision", account.listRevision));
        }
        account.listData = data;
        account.listRevision++;
        account.listUpdatedAt = Instant.now().toString();
        return Response.json(200, Json.object("revision", account.listRevision, "updatedAt", account.listUpdatedAt));
    }

    // ----- mail -----

    private synchronized Response accountCreatedEmail(Request request) {
        Account account = signedIn(request);
        if (account == null) return unauthorized();
        Map<String, Object> body = Json.parseObject(request.body);
        if (!account.email.equalsIgnoreCase(Json.str(body, "email").trim())) {
            return error(403, "Email can only be sent to the signed-in account address.");
        }
        String first = Json.str(body, "firstName").trim();
        String name = (first + " " + Json.str(body, "lastName").trim()).trim();
        StringBuilder text = new StringBuilder("Hi ").append(name.isEmpty() ? "there" : name)
                .append(",\n\nYour JustMyPick account is ready.");
        List<Object> stores = Json.arr(body, "stores");
        if (stores != null && !stores.isEmpty()) {
            text.append(" Your saved stores:\n");
            for (Object store : stores) text.append("  • ").append(store).append('\n');
        } else {
            text.append(" No stores are saved yet; add them from Profile.\n");
        }
        Map<String, Object> message = mail("account-created", account.email,
                "Welcome to JustMyPick" + (first.isEmpty() ? "" : ", " + first), text.toString());
        return Response.json(202, Json.object("sent", true, "messageId", message.get("id")));
    }

    private synchronized Response shoppingListEmail(Request request) {
        Account account = signedIn(request);
        if (account == null) return unauthorized();
        Map<String, Object> body = Json.parseObject(request.body);
        if (!account.email.equalsIgnoreCase(Json.str(body, "email").trim())) {
            return error(403, "Email can only be sent to the signed-in account address.");
        }
        if (!account.emailVerified) return error(403, "Verify your account email before emailing lists.");
        List<Object> items = Json.arr(body, "items");
        if (items == null || items.isEmpty()) return error(400, "The shopping list has no items.");
        String storeName = Json.str(body, "storeName").trim();
        StringBuilder text = new StringBuilder("Hi ").append(Json.str(body, "firstName").trim()).append(",\n\n")
                .append("Your JustMyPick shopping list for ").append(storeName).append(" (")
                .append(Json.str(body, "storeAddress").trim()).append("):\n\n");
        long units = 0;
        for (Object value : items) {
            if (!(value instanceof Map)) continue;
            @SuppressWarnings("unchecked") Map<String, Object> item = (Map<String, Object>) value;
            Double quantity = Json.num(item, "quantity");
            Double lineTotal = Json.num(item, "lineTotal");
            units += quantity == null ? 1 : quantity.longValue();
            text.append("  ").append(quantity == null ? 1 : quantity.longValue()).append(" × ").append(Json.str(item, "name"))
                    .append(" — ").append(Json.str(item, "pack")).append(" — ").append(Json.str(item, "aisle"))
                    .append(lineTotal == null ? " — price not available" : " — " + PublicServices.money(lineTotal)).append('\n');
        }
        text.append('\n');
        for (String key : Arrays.asList("subtotal", "tax", "total", "budget", "remaining")) {
            Double amount = Json.num(body, key);
            if (amount != null) text.append(Character.toUpperCase(key.charAt(0))).append(key.substring(1)).append(": ")
                    .append(PublicServices.money(amount)).append('\n');
        }
        Map<String, Object> message = mail("shopping-list", account.email,
                "Your JustMyPick list for " + (storeName.isEmpty() ? "your store" : storeName) + " — "
                        + units + (units == 1 ? " item" : " items"), text.toString());
        return Response.json(202, Json.object("sent", true, "messageId", message.get("id")));
    }

    private Map<String, Object> mail(String kind, String to, String subject, String text) {
        Map<String, Object> message = Json.object("id", "m_" + hex(6), "kind", kind, "to", to, "subject", subject,
                "body", text, "sentAt", Instant.now().toString());
        // Sending mail here only appends the message to the in-memory outbox, and nothing leaves
        // the process. A real mail service would deliver the message to the address in "to".
        outbox.add(message);
        return message;
    }

    // ----- billing -----

    private synchronized Response billingStatus(Request request) {
        Account account = signedIn(request);
        if (account == null) return unauthorized();
        // The values are fixed: every signed-in account is reported as free, not premium, in test
        // mode, with periodEnd 0. Only emailVerified reflects the account, so no purchase ever
        // changes this answer here.
        return Response.json(200, Json.object("premium", false, "source", "none", "status", "free", "testMode", true,
                "googleVerificationEnabled", false, "emailVerified", account.emailVerified, "periodEnd", 0));
    }

    private synchronized Response billingVerify(Request request) {
        Account account = signedIn(request);
        if (account == null) return unauthorized();
        Map<String, Object> body = Json.parseObject(request.body);
        for (String key : Arrays.asList("packageName", "productId", "purchaseToken")) {
            if (Json.str(body, key).trim().isEmpty()) return error(400, "Missing " + key + ".");
        }
        // Any request with all three fields present gets 403 and is refused. The purchase token is
        // never sent to Google Play, whose Developer API is what confirms a purchase, so an
        // account can never become premium through this stub.
        return Response.json(403, Json.object("error", "Google Play purchase verification is not enabled on this server.",
                "premium", false, "source", "none", "status", "free", "testMode", true));
    }

    // ----- helpers -----

    private String newToken(Account account) {
        String token = hex(32);
        // A token is 64 hex characters from SecureRandom and has no expiry. The session ends only
        // on logout or when the account is deleted, and logging in again adds a new token without
        // removing the old ones.
        accountsByToken.put(token, account);
        return token;
    }

    private static String bearer(Request request) {
        String header = request.header("Authorization");
        return header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : "";
    }

    private Account signedIn(Request request) {
        String token = bearer(request);
        return token.isEmpty() ? null : accountsByToken.get(token);
    }

    private static Response unauthorized() {
        return Response.json(401, Json.object("error", "Your session has ended. Sign in again.", "code", "unauthorized"));
    }

    private static Response notAllowed() { return error(405, "Method not allowed."); }

    private static Response error(int status, String message) { return Response.json(status, Json.object("error", message)); }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }
}
