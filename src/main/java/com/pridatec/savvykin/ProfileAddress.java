/*
 * Normalizes a postal address into street, unit, city, state and ZIP fields, and joins the
 * non-empty fields back into comma-separated strings. parse reads a comma-separated line from both
 * ends: the street comes from the front, and the ZIP and state from the back. clean collapses
 * whitespace and turns null into empty, so no field is ever null.
 */
package com.pridatec.savvykin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ProfileAddress {
    final String street, unit, city, state, zip;

    ProfileAddress(String street, String unit, String city, String state, String zip) {
        this.street = clean(street);
        this.unit = clean(unit);
        this.city = clean(city);
        this.state = clean(state);
        this.zip = clean(zip);
    }

    static ProfileAddress parse(String value) {
        List<String> parts = new ArrayList<>();
        // Null input becomes an empty string, and blank parts and the country names "United
        // States" and "USA" are dropped before field matching.
        for (String rawPart : String.valueOf(value == null ? "" : value).split(",")) {
            String part = clean(rawPart);
            if (!part.isEmpty() && !part.equalsIgnoreCase("United States") && !part.equalsIgnoreCase("USA")) {
                parts.add(part);
            }
        }
        if (parts.isEmpty()) return new ProfileAddress("", "", "", "", "");

        // The first remaining part is always the street; a trailing part that is exactly a 5-digit
        // or ZIP+4 code becomes the ZIP.
        String street = parts.remove(0);
        String zip = "";
        if (!parts.isEmpty() && parts.get(parts.size() - 1).matches("\\d{5}(?:-\\d{4})?")) {
            zip = parts.remove(parts.size() - 1);
        }

        String state = "";
        if (!parts.isEmpty()) {
            String candidate = parts.get(parts.size() - 1);
            // Handles "state ZIP" in one part. Example: "12 Oak St, Springfield, IL 62704" leaves
            // [Springfield, "IL 62704"]. The last part matches, so state is IL, zip is 62704, and
            // the city is Springfield.
            Matcher combined = Pattern.compile("^(.+?)\\s+(\\d{5}(?:-\\d{4})?)$").matcher(candidate);
            if (combined.matches()) {
                state = clean(combined.group(1));
                zip = clean(combined.group(2));
                parts.remove(parts.size() - 1);
            } else if (candidate.matches("[A-Za-z .]{2,30}")) {
                state = candidate;
                parts.remove(parts.size() - 1);
            }
        }
        // parse never fills unit; all leftover middle parts are joined with ", " as the city.
        return new ProfileAddress(street, "", parts.isEmpty() ? "" : String.join(", ", parts), state, zip);
    }

    /** Converts an older single-field address into separate profile fields. */
    static ProfileAddress fromLegacy(String value) {
        return parse(value);
    }

    /**
     * Omits unit, unlike fullAddress.
     */
    String searchAddress() {
        return join(street, city, state, zip);
    }

    String fullAddress() {
        return join(street, unit, city, state, zip);
    }

    private static String join(String... values) {
        List<String> parts = new ArrayList<>();
        for (String value : values) {
            String clean = clean(value);
            if (!clean.isEmpty()) parts.add(clean);
        }
        return String.join(", ", parts);
    }

    private static String clean(String value) {
        return value == null ? "" : value.replaceAll("\\s+", " ").trim();
    }
}
