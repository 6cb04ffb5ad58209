/*
 * Unit-tests the pure helpers of the nearby-store lookup: great-circle distance, the search
 * bounding box, radius and drive-time estimates, coordinate and website checks, result trimming,
 * and restoring stored results from JSON. Several expected values are worked out from the
 * formulas, so changing a constant in the client means recomputing these numbers.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;

public class NearbyStoreClientTest {
    @Test
    public void haversineGivesGreatCircleMiles() {
        assertEquals(0.0, NearbyStoreClient.haversineMiles(38.9, -77.0, 38.9, -77.0), 0.0);
        // One degree of latitude comes to about 69.09 miles. At latitude 60 a degree of longitude
        // is about half that, since cos 60° is 0.5.
        assertEquals(69.0934, NearbyStoreClient.haversineMiles(0, 0, 1, 0), 1e-4);
        assertEquals(34.5464, NearbyStoreClient.haversineMiles(60, 0, 60, 1), 1e-4);
        // Distance is symmetric in its two endpoints.
        assertEquals(NearbyStoreClient.haversineMiles(38.8977, -77.0365, 40.7484, -73.9857),
                NearbyStoreClient.haversineMiles(40.7484, -73.9857, 38.8977, -77.0365), 1e-9);
    }

    @Test
    public void viewBoxIsLeftTopRightBottomWithClampedRadiusAndEdges() {
        Locale previous = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            // The box extends 5/69 = 0.072464 degrees of latitude and 5/(69 × cos 38°) = 0.091958
            // degrees of longitude each way. It prints six decimals with a dot despite the German
            // default.
            assertEquals("-77.091958,38.072464,-76.908042,37.927536",
                    NearbyStoreClient.nominatimViewBox(38, -77, 5));
            // Radii below 1 mile act as 1, and radii above 25 act as 25.
            assertEquals(NearbyStoreClient.nominatimViewBox(38, -77, 1),
                    NearbyStoreClient.nominatimViewBox(38, -77, 0));
            assertEquals(NearbyStoreClient.nominatimViewBox(38, -77, 25),
                    NearbyStoreClient.nominatimViewBox(38, -77, 100));
            // Near the pole the longitude scale is floored at 0.15 and the box stops at 90 and 180.
            assertEquals("177.484541,90.000000,180.000000,89.537681",
                    NearbyStoreClient.nominatimViewBox(89.9, 179.9, 25));
        } finally {
            Locale.setDefault(previous);
        }
    }

    @Test
    public void radiusAndDriveTimeFollowTheirFormulas() {
        // The radius is miles times 1,609 meters, clamped to 1–25 miles: 0 gives 1,609, 5 gives
        // 8,045, and 100 gives 25 × 1,609 = 40,225.
        assertEquals(1_609, NearbyStoreClient.radiusMeters(0));
        assertEquals(8_045, NearbyStoreClient.radiusMeters(5));
        assertEquals(40_225, NearbyStoreClient.radiusMeters(100));
        // 3.1 miles gives 10 minutes and 25 gives 62; a negative distance is not rejected but
        // yields 2.
        assertEquals(10, NearbyStoreClient.estimatedDriveMinutes(3.1));
        assertEquals(62, NearbyStoreClient.estimatedDriveMinutes(25));
        assertEquals(2, NearbyStoreClient.estimatedDriveMinutes(-4));
    }

    @Test
    public void validCoordinateRejectsNaNOutOfRangeAndZeroZero() {
        // Range bounds are inclusive, and a zero in one coordinate is accepted; the exact point
        // (0, 0) is refused.
        assertTrue(NearbyStoreClient.validCoordinate(90, 180));
        assertTrue(NearbyStoreClient.validCoordinate(0, 5));
        assertFalse(NearbyStoreClient.validCoordinate(0, 0));
        assertFalse(NearbyStoreClient.validCoordinate(Double.NaN, 5));
        assertFalse(NearbyStoreClient.validCoordinate(5, Double.NaN));
        assertFalse(NearbyStoreClient.validCoordinate(90.01, 5));
        assertFalse(NearbyStoreClient.validCoordinate(5, -180.01));
    }

    @Test
    public void safeWebsiteKeepsOnlyHttpUrlsWithAHost() {
        // Input is trimmed. A bare www host or a scheme-relative address gains https, and http
        // stays as is. Another scheme, a missing host, or a host without www becomes the empty
        // string.
        assertEquals("https://www.giant.com", NearbyStoreClient.safeWebsite(" www.giant.com "));
        assertEquals("https://giant.com/x", NearbyStoreClient.safeWebsite("//giant.com/x"));
        assertEquals("http://giant.com", NearbyStoreClient.safeWebsite("http://giant.com"));
        assertEquals("", NearbyStoreClient.safeWebsite("ftp://giant.com"));
        assertEquals("", NearbyStoreClient.safeWebsite("javascript:alert(1)"));
        assertEquals("", NearbyStoreClient.safeWebsite("https://"));
        assertEquals("", NearbyStoreClient.safeWebsite("giant.com"));
        assertEquals("", NearbyStoreClient.safeWebsite(null));
    }

    @Test
    public void retailerWebsitePrefersListedSiteThenMatchesKnownNames() {
        // A usable listed site wins; when it is unusable, the store name is matched against known
        // chains.
        assertEquals("https://www.example.com/store",
                NearbyStoreClient.retailerWebsite("Walmart", "www.example.com/store"));
        assertEquals("https://www.walmart.com/",
                NearbyStoreClient.retailerWebsite("Walmart Supercenter", "ftp://example.com"));
        assertEquals("https://www.traderjoes.com/", NearbyStoreClient.retailerWebsite("Trader Joe’s", null));
        assertEquals("https://www.samsclub.com/", NearbyStoreClient.retailerWebsite("Sam’s Club", ""));
        // Name matching ignores dots and curly apostrophes and allows extra words after the chain
        // name. A chain name buried inside a longer word, as in the two cases below, does not
        // match.
        assertEquals("https://www.cvs.com/", NearbyStoreClient.retailerWebsite("C.V.S.", ""));
        assertEquals("https://www.hmart.com/", NearbyStoreClient.retailerWebsite("H Mart Annandale", ""));
        assertEquals("https://www.aldi.us/", NearbyStoreClient.retailerWebsite("ALDI Market", ""));
        assertEquals("https://www.wawa.com/", NearbyStoreClient.retailerWebsite("Wawa", ""));
        assertEquals("", NearbyStoreClient.retailerWebsite("Rinaldi Grocery", ""));
        assertEquals("", NearbyStoreClient.retailerWebsite("Kawawa Market", ""));
        assertEquals("", NearbyStoreClient.retailerWebsite(null, null));
    }

    @Test
    public void closestStoresSortsByMilesAndKeepsThirty() {
        List<NearbyStoreClient.StoreResult> stores = new ArrayList<>();
        // Thirty-five stores are added farthest first, so the result must actually be sorted.
        for (int i = 35; i >= 1; i--)
            stores.add(new NearbyStoreClient.StoreResult("node:" + i, "Store " + i, "", "", 1, 1, i));
        List<NearbyStoreClient.StoreResult> closest = NearbyStoreClient.closestStores(stores);
        assertEquals(30, closest.size());
        assertEquals(1.0, closest.get(0).miles, 0.0);
        assertEquals(30.0, closest.get(29).miles, 0.0);
        // The input list is left with all 35 entries, so closestStores does not trim it in place.
        assertEquals(35, stores.size());
    }

    @Test
    public void storedResultRaisesDriveTimeAndDropsUnsafeWebsite() throws Exception {
        NearbyStoreClient.StoreResult stored = NearbyStoreClient.StoreResult.fromJson(new JSONObject()
                .put("sourceId", "node:1").put("miles", 3.1).put("driveMinutes", 0)
                .put("websiteUrl", "javascript:alert(1)"));
        // A stored zero drive time is raised to 1 minute, and the unsafe site is cleared.
        assertEquals(Integer.valueOf(1), stored.driveMinutes);
        assertEquals("", stored.websiteUrl);
        NearbyStoreClient.StoreResult estimated = NearbyStoreClient.StoreResult.fromJson(new JSONObject()
                .put("sourceId", "node:2").put("miles", 3.1).put("driveMinutes", JSONObject.NULL)
                .put("websiteUrl", "www.giant.com"));
        // A JSON null drive time is recomputed from the distance: 3.1 miles gives 10 minutes, the
        // same as estimatedDriveMinutes.
        assertEquals(Integer.valueOf(10), estimated.driveMinutes);
        assertEquals("https://www.giant.com", estimated.websiteUrl);
    }
}
