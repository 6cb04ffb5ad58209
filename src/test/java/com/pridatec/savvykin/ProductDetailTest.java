/*
 * Tests the product detail page reached from a sample-data search, its question box, and the
 * full-screen zoomable photo. brawnyDetail opens the page. assertCentredInsidePadding and
 * photoPointUnder convert between photo pixels and view pixels through the ZoomImageView image
 * matrix, which ImageView applies inside the padding. pinch builds real two-pointer MotionEvents.
 * The tests check the store price list, the sort spinner for related packs, Back to shopping, the
 * busy state of the ask button, refusal of a blank question, double-tap to close, and a downloaded
 * catalog photo shown in the preview.
 */
package com.pridatec.savvykin;

import static com.pridatec.savvykin.Demo.assertInOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Spinner;
import com.pridatec.savvykin.stubs.Screen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18, 19 and 20: a sample product's detail page, Product AI, and the zoomable photo preview. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {
    /** The detail page of Brawny 3-Ply paper towels, 6 double rolls, priced at the demo's Giant. */
    private static Screen brawnyDetail() {
        // The results must show the sample-data heading before the first card's View options is
        // tapped.
        Screen ui = Demo.search("paper towels", "Prototype comparison examples • not live");
        ui.tap("View options");
        return ui;
    }

    /** Asserts that the fitted photo leaves equal gaps left and right, and above and below, inside the padding. */
    private static void assertCentredInsidePadding(ZoomImageView zoom) {
        // Starts from the photo's own size in pixels; mapRect turns that into where the photo is
        // drawn within the padded content box.
        RectF photo = new RectF(0, 0, zoom.getDrawable().getIntrinsicWidth(), zoom.getDrawable().getIntrinsicHeight());
        zoom.getImageMatrix().mapRect(photo); // ImageView draws the matrix inside the padding
        // The right gap is the content width minus photo.right, and it must equal the left gap,
        // photo.left, within half a pixel; for example, a 400-wide content box with the photo
        // spanning 50..350 leaves 50 on each side.
        assertEquals(zoom.getWidth() - zoom.getPaddingLeft() - zoom.getPaddingRight() - photo.right, photo.left, 0.5f);
        assertEquals(zoom.getHeight() - zoom.getPaddingTop() - zoom.getPaddingBottom() - photo.bottom, photo.top, 0.5f);
    }

    /** The photo point drawn under the view point (x, y): ImageView draws the matrix inside the padding. */
    private static float[] photoPointUnder(ZoomImageView zoom, float x, float y) {
        Matrix inverse = new Matrix();
        zoom.getImageMatrix().invert(inverse);
        // Subtract the padding first, because the matrix maps photo pixels into the padded content
        // area and not into the whole view; the inverse then takes the point back to photo pixels.
        float[] point = {x - zoom.getPaddingLeft(), y - zoom.getPaddingTop()};
        inverse.mapPoints(point);
        return point;
    }

    /** Two fingers on (x, y ± 40) spread vertically, in ten moves, to (x, y ± 225). */
    private static void pinch(ZoomImageView zoom, float x, float y, long t) {
        // The second pointer needs id 1, because two default properties would both have id 0.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        // The first finger goes down alone, at the upper position of the starting spread.
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y - 40, 0));
        for (int step = 0; step <= 11; step++) {
            // The spread grows from 40 to 225 in steps of 18.5 over steps 0 to 10, and step 11
            // repeats 225 for the lift; for example, step 4 gives 40 + 74 = 114.
            float spread = 40 + 185 * Math.min(step, 10) / 10f;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = at[1].x = x;
            at[0].y = y - spread;
            at[1].y = y + spread;
            // Step 0 adds the second finger and step 11 lifts it, both with pointer index 1 in the
            // action's index bits; every step in between is a move.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == 11 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Events are 20 ms apart and start 10 ms after the down, so the two-finger part runs
            // from t+10 to t+230, before the final up at t+260.
            zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + 20 * step, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The remaining finger lifts where the upper finger ended.
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 260, MotionEvent.ACTION_UP, x, y - 225, 0));
    }

    @Test
    public void detailComparesStorePricesSortsRelatedPacksAndGoesBackToShopping() {
        Screen ui = brawnyDetail();
        String texts = ui.texts();
        assertTrue(texts, texts.contains("Product comparison"));
        // Each store line gives a price and its difference from the selected store's $11.99:
        // $10.74 saves $1.25 and $12.49 costs $0.50, while stores without the item say Not
        // available.
        assertTrue(texts, texts.contains("See what nearby stores have\nGiant\n$11.99 • save $0.00\nTarget\n$10.74 • save $1.25\n"
                + "Safeway\n$12.49 • costs $0.50\nALDI\nNot available\nWalmart\n$10.98 • save $1.01\nCostco\nNot available\n"));
        String related = texts.substring(texts.indexOf("All selling sizes and comparable brands"));
        // The default sort is unit price, low to high; only the order of these names is checked.
        assertInOrder(related, "Unit Price: Low to High", "Sparkle Pick-A-Size", "Viva Signature Cloth", "Bounty Select-A-Size", "Kirkland Signature");

        // The spinner is the parent of the view that shows its selected text.
        Spinner sort = (Spinner) Screen.find(ui.top(), "Unit Price: Low to High").getParent();
        assertEquals(8, sort.getCount());
        assertEquals("Brand: A to Z", sort.getItemAtPosition(7));
        // Position 7, the last of the eight options, orders the related items by brand name.
        sort.setSelection(7);
        ui.idle(100);
        texts = ui.texts();
        assertInOrder(texts.substring(texts.indexOf("All selling sizes and comparable brands")),
                "Brand: A to Z", "Bounty Select-A-Size", "Brawny 3-Ply", "Kirkland Signature", "Sparkle Pick-A-Size", "Viva Signature Cloth");

        // Leaving the detail page shows the Shop results again: the greeting and the sample
        // heading are back and the comparison is gone.
        ui.tap("Back to shopping");
        texts = ui.texts();
        assertTrue(texts, texts.contains("HI DEMO!"));
        assertTrue(texts, texts.contains("Prototype comparison examples • not live"));
        assertFalse(texts, texts.contains("Product comparison"));
    }

    @Test
    public void productAiAnswersAQuestionWithItsSources() {
        Screen ui = brawnyDetail();
        ui.type("Ask about reviews, quality, or value", "What does it cost?");
        Button ask = (Button) Screen.find(ui.top(), "Ask about this product");
        // performClick is called directly so the button's label and enabled state can be read
        // before the answer arrives.
        ask.performClick();
        // While the answer is pending, the button shows a checking label and is disabled, so a
        // second question cannot be sent.
        assertEquals("Checking current sources…", ask.getText().toString());
        assertFalse(ask.isEnabled());

        ui.waitFor("At Giant, Brawny 3-Ply Tear-A-Square Paper Towels is $11.99 in store and $12.49 online; "
                + "buying in store saves $0.50.\n\nSources:\n• Giant in-store and online price record");
        // Once the answer with its sources is shown, the button gets its label back and is enabled
        // again.
        assertEquals("Ask about this product", ask.getText().toString());
        assertTrue(ask.isEnabled());
    }

    @Test
    public void blankProductQuestionIsRefusedWithoutAsking() {
        Screen ui = brawnyDetail();
        // Whitespace alone counts as blank: the page toasts instead of asking, keeps the button
        // enabled and shows no Sources section.
        ui.type("Ask about reviews, quality, or value", "   ");
        ui.tap("Ask about this product");
        assertEquals("Enter a product question first.", ShadowToast.getTextOfLatestToast());
        Button ask = (Button) Screen.find(ui.top(), "Ask about this product");
        assertTrue(ask.isEnabled());
        assertFalse(ui.texts(), ui.texts().contains("Sources:"));
    }

    @Test
    public void bundledPhotoOpensAZoomablePreviewThatADoubleTapCloses() {
        Screen ui = brawnyDetail();
        // Found by content description, because the photo has no text.
        Screen.described(ui.top(), "Product photo of Brawny 3-Ply Tear-A-Square Paper Towels").performClick();
        ui.idle(100);
        assertTrue(ui.texts(), ui.texts().startsWith("Brawny 3-Ply Tear-A-Square Paper Towels\nClose ×\n"
                + "Pinch to zoom in or out • drag to move • double-tap photo to close\n"));
        // The zoom view lives in the dialog's window and not in the activity, so the search starts
        // from the dialog's decor view.
        ZoomImageView zoom = (ZoomImageView) Screen.described(Screen.dialog().getWindow().getDecorView(), "Large zoomable photo of Brawny");
        assertTrue(zoom.getDrawable() != null);
        assertCentredInsidePadding(zoom);

        // Records which photo pixel lies under (220, 230) before the pinch, to check afterwards
        // that the zoom keeps it there.
        float[] before = photoPointUnder(zoom, 220, 230);
        long t = SystemClock.uptimeMillis();
        pinch(zoom, 220, 230, t);
        // Maps a 64 by 64 square of photo pixels; after the pinch it must be drawn more than twice
        // as wide as the content box.
        RectF photo = new RectF(0, 0, 64, 64);
        zoom.getImageMatrix().mapRect(photo);
        assertTrue(photo.toString(), photo.width() > 2 * (zoom.getWidth() - zoom.getPaddingLeft() - zoom.getPaddingRight()));
        assertEquals(before[0], photoPointUnder(zoom, 220, 230)[0], 0.3f); // the zoom keeps the point under the fingers

        // A second later, two 60 ms taps at the same point, with their downs 160 ms apart, make a
        // double tap.
        t += 1000;
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 200, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t + 160, t + 160, MotionEvent.ACTION_DOWN, 100, 200, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t + 160, t + 220, MotionEvent.ACTION_UP, 100, 200, 0));
        ui.idle(100);
        // Closing removes the dialog and clears the zoom view's drawable.
        assertNull(Screen.dialog());
        assertNull(zoom.getDrawable());
    }

    @Test
    public void catalogPhotoPreviewShowsTheDownloadedImageUntilClosed() {
        Screen ui = Demo.search("cheerios", "Toasted Whole Grain Oat Cereal");
        Screen.described(ui.top(), "Internet product photo of Toasted Whole Grain Oat Cereal").performClick();
        ui.idle(100);
        assertTrue(ui.texts(), ui.texts().startsWith("Toasted Whole Grain Oat Cereal\nClose ×\n"));
        ZoomImageView zoom = (ZoomImageView) Screen.described(Screen.dialog().getWindow().getDecorView(), "Large zoomable photo of Toasted");
        // The downloaded bitmap arrives later, so the test polls until the drawable is a bitmap
        // 600 pixels wide.
        ui.until(() -> zoom.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) zoom.getDrawable()).getBitmap().getWidth() == 600, "the catalog photo");
        assertEquals(600, ((BitmapDrawable) zoom.getDrawable()).getBitmap().getWidth()); // the catalog's 600×400 photo
        // Lets the view refit the larger photo before checking that it is centred.
        ui.idle(100);
        assertCentredInsidePadding(zoom);

        ui.tap("Close ×");
        assertNull(Screen.dialog());
    }
}
