/*
 * Robolectric tests of CatalogClient's ranking and image rules, plus its disk-cached image
 * loading. The item helper sets the local popularity score, and its place, source and link only
 * when a score is given; the image helper varies provenance, source page and license. sortedNames
 * sorts a copy in place with sortForDisplay and joins the names with commas, so each assertion
 * reads as an expected display order. The final two tests use AppDiskCache directly: one checks
 * expiry by write time, and one seeds a cached PNG so loadImage can succeed without the server.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CatalogClientTest {
    /**
     * This shared image URL uses https, which the promotion checks below require.
     */
    private static final String IMAGE = "https://img.example/p.jpg";

    /**
     * A null score leaves the three local-rank fields empty; the sort tests treat that as no
     * verified local popularity.
     */
    private static CatalogClient.CatalogItem item(String name, String brand, String barcode, Double score) {
        return new CatalogClient.CatalogItem(name, barcode, name, brand, IMAGE, score,
                score == null ? "" : "Silver Spring", score == null ? "" : "Store sales rank",
                score == null ? "" : "https://retailer.example/rank");
    }

    /**
     * The barcode is always "1" and the name is always the brand plus " Towels", so only the image
     * fields differ between items.
     */
    private static CatalogClient.CatalogItem image(String brand, String url, String provenance,
            String page, String license) {
        return new CatalogClient.CatalogItem(brand, "1", brand + " Towels", brand, url, provenance,
                page, license, null, "", "", "");
    }

    private static String sortedNames(String query, CatalogClient.CatalogItem... items) {
        List<CatalogClient.CatalogItem> list = new ArrayList<>(Arrays.asList(items));
        CatalogClient.sortForDisplay(list, query);
        StringBuilder names = new StringBuilder();
        for (CatalogClient.CatalogItem value : list) names.append(names.length() == 0 ? "" : ",").append(value.name);
        return names.toString();
    }

    @Test
    public void sortPutsBarcodeThenWholeQueryThenVerifiedLocalPopularityFirst() {
        // A barcode match ranks above a name that merely contains the same digits.
        assertEquals("Plain,Bounty 012345678905", sortedNames("012345678905",
                item("Bounty 012345678905", "Bounty", "1", null),
                item("Plain", "Generic", "012345678905", null)));
        // A name equal to the whole query ranks above a higher local score for a listed brand.
        assertEquals("Paper Towels,Towels Paper", sortedNames("Paper Towels",
                item("Towels Paper", "Bounty", "1", 90.0),
                item("Paper Towels", "Acme", "2", null)));
        // With an empty query, a local score beats a listed brand that has none; with a null
        // query, the higher score wins.
        assertEquals("Local,Bounty", sortedNames("",
                item("Bounty", "Bounty", "1", null),
                item("Local", "Acme", "2", 10.0)));
        assertEquals("High,Low", sortedNames(null,
                item("Low", "Bounty", "1", 10.0),
                item("High", "Acme", "2", 80.0)));
    }

    @Test
    public void sortThenUsesBrandListRankMeaningfulBrandRelevanceAndName() {
        // With no scores, order follows popularBrandRank, lowest first, and a brand outside the
        // list comes last.
        assertEquals("Bounty,Brawny,Acme", sortedNames("",
                item("Acme", "Acme", "1", null),
                item("Brawny", "Brawny", "2", null),
                item("Bounty", "Bounty", "3", null)));
        // A real brand sorts ahead of the placeholder brands "Generic" and "Brand not provided";
        // those two then fall back to name order.
        assertEquals("Cherry,Apple,Banana", sortedNames("",
                item("Apple", "Generic", "1", null),
                item("Banana", "Brand not provided", "2", null),
                item("Cherry", "Acme", "3", null)));
        // A name containing every query word ranks above one containing only some, whatever the
        // word order.
        assertEquals("Soap for dish,Soap", sortedNames("dish soap",
                item("Soap", "Acme", "1", null),
                item("Soap for dish", "Acme", "2", null)));
        // Name ties break case-insensitively, so "apple" comes before "Banana".
        assertEquals("apple,Banana", sortedNames("", item("Banana", "Acme", "1", null),
                item("apple", "Acme", "2", null)));
    }

    @Test
    public void popularBrandRankMatchesWholeNormalizedWords() {
        // The first listed brand has rank 0. Matching uses whole normalized words, so extra words,
        // case, curly apostrophes, hyphens and a trailing "brand" keep the same rank, while a
        // shorter word changes it.
        assertEquals(0, CatalogClient.popularBrandRank("Bounty"));
        assertEquals(CatalogClient.popularBrandRank("Scotts"), CatalogClient.popularBrandRank("Scotts Miracle-Gro"));
        assertNotEquals(CatalogClient.popularBrandRank("Scott"), CatalogClient.popularBrandRank("Scotts"));
        assertEquals(CatalogClient.popularBrandRank("Lay's"), CatalogClient.popularBrandRank("LAY’S"));
        assertEquals(CatalogClient.popularBrandRank("Band-Aid"), CatalogClient.popularBrandRank("band aid brand"));
        // Unlisted and null brands get Integer.MAX_VALUE, so they sort after every listed brand.
        assertEquals(Integer.MAX_VALUE, CatalogClient.popularBrandRank("Tidewater"));
        assertEquals(Integer.MAX_VALUE, CatalogClient.popularBrandRank(null));
    }

    @Test
    public void promotionReadyImageNeedsHttpsUrlsAndTrustedProvenanceAndLicense() {
        String page = "https://retailer.example/p";
        // An item from the nine-argument helper passes, and each case below breaks one condition:
        // an http image, an http source page, community provenance, a license under review, or a
        // null item.
        assertTrue(CatalogClient.hasPromotionReadyImage(item("Towels", "Bounty", "1", null)));
        assertTrue(CatalogClient.hasPromotionReadyImage(image("A", IMAGE, "retailer_official", page, "owned")));
        assertFalse(CatalogClient.hasPromotionReadyImage(image("A", "http://img.example/p.jpg", "retailer_official", page, "owned")));
        assertFalse(CatalogClient.hasPromotionReadyImage(image("A", IMAGE, "retailer_official", "http://retailer.example/p", "owned")));
        assertFalse(CatalogClient.hasPromotionReadyImage(image("A", IMAGE, "community_contributed", page, "licensed")));
        assertFalse(CatalogClient.hasPromotionReadyImage(image("A", IMAGE, "licensed_catalog", page, "review_required")));
        assertFalse(CatalogClient.hasPromotionReadyImage(null));
    }

    @Test
    public void serverRecordNeedsHttpsImageUrlToBePromotionReady() throws Exception {
        // The JSON constructor reads these camelCase keys, and switching only imageUrl to http
        // flips the result.
        JSONObject served = new JSONObject().put("brand", "Bounty").put("name", "Towels")
                .put("imageUrl", IMAGE).put("imageProvenance", "retailer_official")
                .put("imageSourcePage", "https://retailer.example/p").put("imageLicenseStatus", "owned");
        assertTrue(CatalogClient.hasPromotionReadyImage(new CatalogClient.CatalogItem(served)));
        served.put("imageUrl", "http://img.example/p.jpg");
        assertFalse(CatalogClient.hasPromotionReadyImage(new CatalogClient.CatalogItem(served)));
    }

    @Test
    public void recognizedBrandFirstPageKeepsListedBrandsWithReadyImagesUpToLimit() throws Exception {
        String page = "https://retailer.example/p";
        // Items with an unlisted brand or community provenance are dropped, leaving three. The
        // last item uses the constructor that reads product-database keys plus a source name.
        List<CatalogClient.CatalogItem> products = Arrays.asList(
                image("Acme", IMAGE, "retailer_official", page, "owned"),
                image("Sparkle", IMAGE, "retailer_official", page, "owned"),
                image("Brawny", IMAGE, "community_contributed", page, "review_required"),
                image("Viva", IMAGE, "manufacturer_official", page, "licensed"),
                image("Bounty", IMAGE, "provider_authorized", page, "provider_authorized"),
                new CatalogClient.CatalogItem(new JSONObject().put("code", "123").put("brands", "Bounty")
                        .put("product_name", "Towels").put("image_front_url", IMAGE), "Open Food Facts"));
        // The limit cuts the page to 2 items in brand-list order; with a limit of 10, all three
        // qualifying items come back.
        List<CatalogClient.CatalogItem> page1 = CatalogClient.recognizedBrandFirstPage(products, "towels", 2);
        assertEquals(2, page1.size());
        assertEquals("Bounty", page1.get(0).brand);
        assertEquals("Viva", page1.get(1).brand);
        assertEquals(3, CatalogClient.recognizedBrandFirstPage(products, "towels", 10).size());
    }

    private static Bitmap filled(int width, int height, int color) {
        // ARGB_8888 keeps the alpha channel that the translucency cases rely on.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void presentationQualityNeedsMinimumSidesAndAspectRatio() {
        // Both sides must reach 320 and the longer side 480, in either orientation. Since 997x350
        // passes and 1000x350 fails, the long-to-short limit lies between 2.849 and 2.857;
        // accordingly 349x1000, at about 2.865, fails.
        assertTrue(CatalogClient.isPresentationQuality(filled(480, 320, Color.WHITE)));
        assertTrue(CatalogClient.isPresentationQuality(filled(320, 480, Color.WHITE)));
        assertFalse(CatalogClient.isPresentationQuality(filled(479, 320, Color.WHITE)));
        assertFalse(CatalogClient.isPresentationQuality(filled(480, 319, Color.WHITE)));
        assertTrue(CatalogClient.isPresentationQuality(filled(997, 350, Color.WHITE)));
        assertFalse(CatalogClient.isPresentationQuality(filled(1000, 350, Color.WHITE)));
        assertTrue(CatalogClient.isPresentationQuality(filled(350, 1000, Color.WHITE)));
        assertFalse(CatalogClient.isPresentationQuality(filled(349, 1000, Color.WHITE)));
        // A recycled bitmap is rejected just like null.
        Bitmap recycled = filled(480, 320, Color.WHITE);
        recycled.recycle();
        assertFalse(CatalogClient.isPresentationQuality(recycled));
        assertFalse(CatalogClient.isPresentationQuality(null));
    }

    @Test
    public void presentationQualityNeedsThreeQuartersOfEdgeSamplesPlain() {
        // Grey 219 counts as plain and 218 does not, and one channel at 218 fails even with the
        // others at 255. Black at alpha 31 is plain, but alpha 32 is not.
        assertTrue(CatalogClient.isPresentationQuality(filled(480, 320, Color.rgb(219, 219, 219))));
        assertFalse(CatalogClient.isPresentationQuality(filled(480, 320, Color.rgb(218, 255, 255))));
        assertTrue(CatalogClient.isPresentationQuality(filled(480, 320, Color.argb(31, 0, 0, 0))));
        assertFalse(CatalogClient.isPresentationQuality(filled(480, 320, Color.argb(32, 0, 0, 0))));

        // The left edge without its corners holds 10 of the 48 samples; two more on the right
        // edge leave exactly 36 plain samples, and a third leaves 35.
        Bitmap edges = filled(480, 320, Color.WHITE);
        // Blackens the whole left column except its two corner pixels.
        for (int y = 1; y < 319; y++) edges.setPixel(0, y, Color.BLACK);
        edges.setPixel(479, 29, Color.BLACK);
        edges.setPixel(479, 58, Color.BLACK);
        assertTrue(CatalogClient.isPresentationQuality(edges));
        edges.setPixel(479, 87, Color.BLACK);
        assertFalse(CatalogClient.isPresentationQuality(edges));
        Bitmap darkCentre = filled(480, 320, Color.WHITE);
        // Only edge samples are checked, so a dark interior inside a one-pixel white border still
        // passes.
        for (int x = 1; x < 479; x++) for (int y = 1; y < 319; y++) darkCentre.setPixel(x, y, Color.BLACK);
        assertTrue(CatalogClient.isPresentationQuality(darkCentre));
    }

    @Test
    public void diskCacheEntryExpiresFromItsWriteTimeHoweverOftenItIsRead() {
        Context context = RuntimeEnvironment.getApplication();
        // The cache is named "expiry" and lives under the app's cache directory, with a 1024-byte
        // cap.
        AppDiskCache cache = new AppDiskCache(context, "expiry", 1024);
        cache.writeText("towels", "cached");
        // The one file written is the entry, and its modification time stands in for its write
        // time.
        File entry = new File(context.getCacheDir(), "expiry").listFiles()[0];
        long hour = 60L * 60L * 1000L;
        // Written 40 minutes ago and read now, then read again 40 minutes later.
        entry.setLastModified(System.currentTimeMillis() - 40L * 60L * 1000L);
        // At 40 minutes old the entry is inside the hour. The read must not refresh its time,
        // because moving it back another 40 minutes makes it 80 minutes old and expired.
        assertEquals("cached", cache.readText("towels", hour, 1024));
        entry.setLastModified(entry.lastModified() - 40L * 60L * 1000L);
        assertNull(cache.readText("towels", hour, 1024));
    }

    @Test
    public void largeSquarePhotoInTheDiskCacheGivesAThumbnail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BufferedImage white = new BufferedImage(900, 900, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB stores one int per pixel, so filling the buffer with 0xFFFFFF makes all
        // 900x900 pixels white.
        Arrays.fill(((DataBufferInt) white.getRaster().getDataBuffer()).getData(), 0xFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(white, "png", png);
        // The cache name, 40 MiB size and "image:" plus URL key match what loadImage reads, so the
        // image is already on disk.
        new AppDiskCache(context, "savvykin_public_products", 40L * 1024L * 1024L).write("image:" + IMAGE, png.toByteArray());
        Bitmap[] shown = new Bitmap[1];
        // Port 1 on localhost gives a server base URL that is not expected to answer, so a
        // delivered bitmap shows the cached copy was used.
        new CatalogClient(context, "http://127.0.0.1:1/").loadImage(IMAGE, bitmap -> shown[0] = bitmap);
        // Polls up to 200 times at 25 ms, about 5 seconds, running main-looper tasks each time so
        // a callback posted there can run.
        for (int i = 0; i < 200 && shown[0] == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no thumbnail", shown[0]);
        // A 900-pixel width shows this path did not scale the cached image down.
        assertEquals(900, shown[0].getWidth());
    }
}
