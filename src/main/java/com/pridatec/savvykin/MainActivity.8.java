package com.pridatec.savvykin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;

public class MainActivity extends Activity implements BillingManager.Listener {
    /**
     * MOSS and SKY hold the same color, as do DARK_MOSS and INK. Changing one constant of a pair
     * changes only that constant's uses.
     */
    private static final int MOSS = Color.rgb(181, 30, 45);
    private static final int DARK_MOSS = Color.rgb(37, 37, 43);
    private static final int INK = Color.rgb(37, 37, 43);
    private static final int MUTED = Color.rgb(96, 91, 95);
    private static final int GOLD = Color.rgb(245, 190, 50);
    private static final int CORAL = Color.rgb(166, 28, 41);
    private static final int SKY = Color.rgb(181, 30, 45);
    private static final int LINE = Color.rgb(230, 216, 210);

    private AppState state;

    /**
     * Pairs a product with a store plus callout text and a deal flag. Its price accessors turn
     * missing values into MAX_VALUE for sorting.
     */
    static final class ShowcaseCandidate {
        final Models.Product product;
        final Models.Store store;
        final String callout;
        final boolean deal;
        ShowcaseCandidate(Models.Product product, Models.Store store, String callout, boolean deal) {
            this.product = product; this.store = store; this.callout = callout; this.deal = deal;
        }
        /**
         * No offer, or an offer without an in-store price, maps to Double.MAX_VALUE so that
         * candidate sorts after every priced one in an ascending comparison.
         */
        double price() { Models.Offer offer = product.offer(store.id); return offer == null || offer.inStorePrice == null ? Double.MAX_VALUE : offer.inStorePrice; }
        /**
         * A missing unit price likewise becomes Double.MAX_VALUE, which ranks last when the lowest
         * unit price wins.
         */
        double unitPrice() { Double value = product.unitPrice(store.id); return value == null ? Double.MAX_VALUE : value; }
    }

    /**
     * Builds a horizontally scrolling row containing every sample product. Each card is labelled
     * for the active store, with the selected store's offers priced.
     */
    private View popularProductsShowcase() throws JSONException {
        LinearLayout box = card();
        box.setBackground(rounded(Color.rgb(229,246,253), 18, SKY, 1));
        box.addView(text("MOST POPULAR BRANDS FOR " + shoppingAreaLabel().toUpperCase(Locale.US), 20, DARK_MOSS, true));
        box.addView(text("Only exact sourced package photography is used in this promoted row—no customer-review or cellphone-camera images. Verified local popularity is used when available; otherwise these are recognizable national-brand picks, not a claim about local sales.", 13, MUTED, false));

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = row();
        NearbyStoreClient.StoreResult activeStore = activeSavedStore();
        // Without an active saved store, the badge falls back to the short name of the selected
        // sample store.
        String storeLabel = activeStore == null ? SampleData.store(state.selectedStoreId).shortName : activeStore.name;
        // Sorting a copy leaves the order of SampleData.PRODUCTS untouched for other screens.
        List<Models.Product> products = new ArrayList<>(SampleData.PRODUCTS);
        // Order is brand rank ascending, then higher rating first, then display name ignoring
        // case. Ratings 4.8 and 4.2 negate to -4.8 and -4.2, so 4.8 comes first.
        products.sort(java.util.Comparator
                .comparingInt(MainActivity::popularBrandRankOf)
                .thenComparing(MainActivity::negatedRating)
                .thenComparing(MainActivity::displayNameOf, String.CASE_INSENSITIVE_ORDER));
        for (Models.Product product : products) {
            strip.addView(showcaseProductCard(product, storeLabel, state.selectedStoreId, "Popular pick"));
        }
        scroll.addView(strip);
        box.addView(scroll);
        box.addView(text("Product photographs identify packages only. Promotions never use community-contributed photos. Packaging may change, and production distribution requires retailer/manufacturer permission or an authorized image/catalog feed.", 10, MUTED, false));
        return box;
    }

    private static int popularBrandRankOf(Models.Product product) {
        return CatalogClient.popularBrandRank(product.brand);
    }
    private static Double negatedRating(Models.Product product) { return -product.rating; }
    private static String displayNameOf(Models.Product product) { return product.displayName(); }

    /**
     * Fixed 184dp-wide card with a 116dp photo stage. The retailer badge overlays the photo's top
     * end corner, and tapping the card opens product details.
     */
    private View showcaseProductCard(Models.Product product, String storeName, String storeId, String callout) {
        LinearLayout card = column();
        card.setPadding(dp(10), dp(10), dp(10), dp(10));
        card.setBackground(rounded(Color.WHITE, 17, LINE, 1));
        card.setElevation(dp(2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(184), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), dp(10), dp(8));
        card.setLayoutParams(params);

        FrameLayout imageStage = new FrameLayout(this);
        imageStage.setBackground(rounded(Color.WHITE, 14, LINE, 1));
        ImageView image = new ImageView(this);
        int imageRes = productImageRes(product.id);
        image.setImageResource(imageRes);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setPadding(dp(4), dp(4), dp(4), dp(4));
        makeBundledPhotoPreviewable(image, product.displayName(), imageRes);
        imageStage.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TextView storeBadge = text(compactRetailerName(storeName), 10, Color.WHITE, true);
        storeBadge.setPadding(dp(7), dp(4), dp(7), dp(4));
        storeBadge.setBackground(rounded(MOSS, 10, GOLD, 1));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        badgeParams.setMargins(dp(4), dp(4), dp(4), 0);
        imageStage.addView(storeBadge, badgeParams);
        card.addView(imageStage, new LinearLayout.LayoutParams(-1, dp(116)));

        TextView name = text(product.displayName(), 14, INK, true);
        name.setMaxLines(2);
        card.addView(name);
        card.addView(text(product.pack, 11, MUTED, false));
        Models.Offer offer = product.offer(storeId);
        // The price line and its darker color appear only for an available offer. Otherwise the
        // card reads "Price unavailable" in the muted color.
        card.addView(text(offer != null && offer.available()
                ? MoneyMath.dollars(offer.inStorePrice) + " estimate" : "Price unavailable", 17,
                offer != null && offer.available() ? DARK_MOSS : MUTED, true));
        // A callout containing "popular" in any case is drawn in SKY, and any other callout in
        // CORAL. "Popular pick" therefore uses SKY.
        TextView call = text(callout, 10, callout.toLowerCase(Locale.US).contains("popular") ? SKY : CORAL, true);
        call.setMaxLines(2);
        card.addView(call);

        card.setClickable(true);
        card.setFocusable(true);
        card.setContentDescription(product.displayName() + " at " + storeName + ". Open product details.");
        card.setOnClickListener(v -> openProductDetail(product, v));
        return card;
    }

    private void openProductDetail(Models.Product product, View view) { showProductDetail(product); }

    /**
     * True only when price is within 0.001 of the cheapest available offer across all of the
     * product's stores.
     */
    private boolean isLowestPrototypePrice(Models.Product product, double price) {
        double lowest = Double.MAX_VALUE;
        for (Models.Offer offer : product.offers.values()) if (offer != null && offer.available()) lowest = Math.min(lowest, offer.inStorePrice);
        // The 0.001 tolerance absorbs floating-point error, so 3.4905 against a lowest of 3.49
        // still counts as lowest. With no available offer, lowest stays at MAX_VALUE and the
        // result is false.
        return lowest < Double.MAX_VALUE && price <= lowest + 0.001;
    }

    // Keeps the part before an em dash and shortens long names for the badge.
    private String compactRetailerName(String retailer) {
        String clean = safe(retailer, "Retailer").trim();
        int divider = clean.indexOf('—');
        // divider > 0 ignores a leading em dash, which would otherwise cut the name down to an
        // empty string.
        if (divider > 0) clean = clean.substring(0, divider).trim();
        // Names over 18 characters keep 17 and gain an ellipsis, so the badge is at most 18
        // characters. A 28-character name becomes its first 17 characters plus "…".
        return clean.length() > 18 ? clean.substring(0, 17) + "…" : clean;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 44 shows the notice. The returned data is not
        // read.
        if (requestCode == 44 && resultCode == RESULT_OK) {
            Toast.makeText(this, "Photo selected. Visual product recognition still requires an authorized recognition/catalog provider; no unrelated result will be substituted.", Toast.LENGTH_LONG).show();
        }
    }

    private void makeBundledPhotoPreviewable(ImageView image, String productName, int photoRes) {
        image.setClickable(true);
        image.setFocusable(true);
        image.setContentDescription("Product photo of " + productName + ". Tap for a larger zoomable preview.");
        image.setOnClickListener(v -> openBundledPhotoPreview(productName, photoRes, v));
    }

    private void openBundledPhotoPreview(String productName, int photoRes, View source) {
        // A null bitmap and an empty URL make the preview show the bundled resource and start no
        // download.
        showProductPhotoPreview(productName, null, photoRes, "");
    }

    /**
     * loadedImage is a one-slot holder shared with the image loader. A click reads whatever bitmap
     * has arrived by then. Without a URL the image stays unclickable and only its description
     * changes.
     */
    private void makeRemotePhotoPreviewable(ImageView image, String productName, String imageUrl, Bitmap[] loadedImage) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            image.setContentDescription("No internet catalog photo is available for " + productName + ".");
            return;
        }
        image.setClickable(true);
        image.setFocusable(true);
        image.setContentDescription("Internet product photo of " + productName + ". Tap for a larger zoomable preview.");
        image.setOnClickListener(v -> openRemotePhotoPreview(productName, loadedImage, imageUrl, v));
    }

    private void openRemotePhotoPreview(String productName, Bitmap[] loadedImage, String imageUrl, View source) {
        // The slot is read at click time. If the download has not finished it is null, so the
        // preview starts from the launcher icon and fetches the URL itself.
        showProductPhotoPreview(productName, loadedImage[0], R.drawable.ic_launcher, imageUrl);
    }

    /**
     * Full-screen dark preview. A double tap or the close button dismisses it. A non-empty
     * imageUrl replaces the initial image once it loads.
     */
    private void showProductPhotoPreview(String productName, Bitmap initialBitmap,
                                         int fallbackRes, String imageUrl) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(12, 16, 14));

        ZoomImageView zoomable = new ZoomImageView(this);
        // The large top and bottom padding keep the photo clear of the title strip and the help
        // strip that overlay it.
        zoomable.setPadding(dp(18), dp(72), dp(18), dp(86));
        zoomable.setContentDescription("Large zoomable photo of " + productName
                + ". Pinch to zoom. Double-tap to close.");
        // A bitmap already in hand takes priority over the fallback resource.
        if (initialBitmap != null) zoomable.setImageBitmap(initialBitmap); else zoomable.setImageResource(fallbackRes);
        root.addView(zoomable, new FrameLayout.LayoutParams(-1, -1));

        TextView title = text(productName, 17, Color.WHITE, true);
        title.setPadding(dp(18), dp(18), dp(92), dp(14));
        title.setBackgroundColor(Color.argb(180, 12, 16, 14));
        root.addView(title, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        Button close = smallButton("Close ×");
        close.setContentDescription("Close product photo preview");
        close.setOnClickListener(v -> dialog.dismiss());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dp(88), dp(48), Gravity.TOP | Gravity.END);
        closeParams.setMargins(0, dp(8), dp(10), 0);
        root.addView(close, closeParams);

        TextView help = text("Pinch to zoom in or out • drag to move • double-tap photo to close",
                13, Color.WHITE, true);
        help.setGravity(Gravity.CENTER);
        help.setPadding(dp(14), dp(12), dp(14), dp(18));
        help.setBackgroundColor(Color.argb(190, 12, 16, 14));
        root.addView(help, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        zoomable.setDoubleTapAction(dialog::dismiss);
        dialog.setContentView(root);
        // Clearing the drawable on dismiss drops the view's reference to the bitmap.
        dialog.setOnDismissListener(done -> zoomable.setImageDrawable(null));
        dialog.show();
        // The window may be null. Size and bar colors are only applied when it exists.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(-1, -1);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
            // getInsetsController exists from API 30. Passing 0 for the light-bar mask clears both
            // flags, so bar icons draw light on the black bars.
            if (Build.VERSION.SDK_INT >= 30 && window.getInsetsController() != null) {
                window.getInsetsController().setSystemBarsAppearance(0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        }

        if (imageUrl != null && !imageUrl.isEmpty()) {
            catalogClient().loadPreviewImage(imageUrl, bitmap -> {
                // A late download is dropped if the activity is closing or the dialog was already
                // dismissed. Otherwise the bitmap would land on a view that is no longer shown.
                if (isFinishing() || isDestroyed() || !dialog.isShowing()) return;
                zoomable.setImageBitmap(bitmap);
            });
        }
    }

    /**
     * Starts with the launcher icon as a placeholder and swaps in the catalog photo when its
     * download completes.
     */
    private View internetProductCard(CatalogClient.CatalogItem item, String verifiedAt) {
        LinearLayout card = card();
        LinearLayout top = row();
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.ic_launcher);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setContentDescription("Internet catalog image of " + item.name);
        image.setPadding(dp(4), dp(4), dp(4), dp(4));
        image.setBackground(rounded(Color.WHITE, 14, LINE, 1));
        Bitmap[] loadedImage = new Bitmap[1];
        makeRemotePhotoPreviewable(image, item.name, item.imageUrl, loadedImage);
        top.addView(image, new LinearLayout.LayoutParams(dp(108), dp(108)));
        if (!item.imageUrl.isEmpty()) {
            catalogClient().loadImage(item.imageUrl, bitmap -> {
                // Results arriving after the activity is finishing or destroyed are ignored.
                if (isFinishing() || isDestroyed()) return;
                // Storing the bitmap lets a later tap open the preview with it instead of
                // downloading again.
                loadedImage[0] = bitmap;
                image.setImageBitmap(bitmap);
            });
        }
        LinearLayout namesColumn = column();
        namesColumn.setPadding(dp(12), 0, 0, 0);
        namesColumn.addView(text(item.name, 17, INK, true));
        namesColumn.addView(text(item.brand, 14, MOSS, true));
        namesColumn.addView(text(item.quantity, 13, MUTED, false));
        if (CatalogClient.hasVerifiedLocalPopularity(item)) {
            namesColumn.addView(text("LOCAL POPULARITY • " + item.localPopularityArea, 11, MOSS, true));
        }
        top.addView(namesColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(top);

        card.addView(text("Barcode/GTIN: " + item.barcode, 12, INK, true));
        if (!item.categories.isEmpty()) card.addView(text("Categories: " + item.categories, 12, MUTED, false));
        if (!item.ingredients.isEmpty()) card.addView(text("Ingredients/contents: " + item.ingredients, 12, MUTED, false));
        if (!item.allergens.isEmpty()) card.addView(text("Allergen record: " + item.allergens, 12, CORAL, true));
        if (!item.nutritionGrade.isEmpty()) card.addView(text("Catalog nutrition grade: " + item.nutritionGrade, 12, MUTED, true));
        // The first 10 characters are kept as the date part of a timestamp. Anything shorter shows
        // "date not provided".
        String sourceDate = item.sourceUpdatedAt.length() >= 10 ? item.sourceUpdatedAt.substring(0, 10) : "date not provided";
        // A retrieval time shorter than 10 characters is shown as "now".
        String verifiedDate = verifiedAt.length() >= 10 ? verifiedAt.substring(0, 10) : "now";
        card.addView(text("Source: " + item.source + " • record updated " + sourceDate + " • retrieved " + verifiedDate, 11, MOSS, true));
        if (CatalogClient.hasVerifiedLocalPopularity(item)) {
            TextView popularity = text("Local popularity evidence: " + item.localPopularityEvidence + "  ›", 11, MOSS, true);
            popularity.setOnClickListener(v -> openPopularitySource(item, v));
            card.addView(popularity);
        } else {
            card.addView(text("Local popularity: No verified geographic sales/ranking evidence was supplied. Nationally recognized-brand order is used as the fallback.", 11, MUTED, false));
        }
        card.addView(text("Accuracy notice: Community product records, pictures, packaging, ingredients, quantities, and specifications can be incomplete, outdated, or slightly different from the item currently sold. Match the barcode and verify the physical package. Retailer price, promotion, aisle, and stock are not supplied by this catalog.", 11, MUTED, false));

        Button exactCompare = secondaryButton("Compare this exact barcode at saved stores");
        // Click listeners cannot throw checked exceptions.
        exactCompare.setOnClickListener(v -> {
            try {
                compareBarcode(item, v);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        card.addView(exactCompare);
        // The source button is added only when a source URL is present.
        if (!item.sourceUrl.isEmpty()) {
            Button sourceButton = secondaryButton("Open product source");
            sourceButton.setOnClickListener(v -> openProductSource(item, v));
            card.addView(sourceButton);
        }
        return card;
    }

    private void openPopularitySource(CatalogClient.CatalogItem item, View source) {
        openWebUrl(item.localPopularitySourceUrl);
    }

    private void compareBarcode(CatalogClient.CatalogItem item, View source) throws JSONException {
        showShop(item.barcode);
    }

    private void openProductSource(CatalogClient.CatalogItem item, View source) { openWebUrl(item.sourceUrl); }

    /**
     * Detail card for a sample product at one store. Stock, price, and promotion lines appear only
     * for an available offer.
     */
    private View productCard(Models.Product product, String storeId, boolean detailButton) {
        LinearLayout card = card();
        Models.Offer offer = product.offer(storeId);
        Models.ProductDetails details = SampleData.details(product.id);

        LinearLayout top = row();
        ImageView image = new ImageView(this);
        // Manually added items show the app mark rather than a package photo.
        int imageRes = state.manualItems.containsKey(product.id) ? R.drawable.justmypick_mark
                : productImageRes(product.id);
        image.setImageResource(imageRes);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setAdjustViewBounds(true);
        image.setContentDescription("Package photo of " + product.displayName() + ", " + product.pack);
        image.setPadding(dp(4), dp(4), dp(4), dp(4));
        image.setBackground(rounded(Color.WHITE, 14, LINE, 1));
        makeBundledPhotoPreviewable(image, product.displayName(), imageRes);
        top.addView(image, new LinearLayout.LayoutParams(dp(108), dp(108)));
        LinearLayout namesColumn = column();
        namesColumn.setPadding(dp(12), 0, 0, 0);
        namesColumn.addView(text(product.displayName(), 17, INK, true));
        namesColumn.addView(text(product.pack + " • " + product.measure, 13, MUTED, false));
        top.addView(namesColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(top);

        card.addView(text("Item code: " + details.itemCode, 12, INK, true));
        card.addView(text("Barcode/GTIN: " + details.barcode, 12, MUTED, false));
        card.addView(text("Quantity: " + details.quantity + " • Weight/measure: " + details.weightOrMeasure, 12, MUTED, false));
        card.addView(text(details.ratingEvidence, 12, MUTED, false));
        TextView sourceText = text("Package/photo source: " + details.sourceName + " • checked "
                + details.verifiedOn + "  ›", 11, MOSS, true);
        // Without a source URL the line is still shown, but it has no click action.
        if (!details.sourceUrl.isEmpty()) {
            sourceText.setOnClickListener(v -> openWebUrl(details.sourceUrl));
            sourceText.setContentDescription("Open source for " + product.displayName());
        }
        card.addView(sourceText);

        if (offer != null && offer.available()) {
            if (offer.onlinePrice != null) card.addView(text("Estimated online " + MoneyMath.dollars(offer.onlinePrice), 12, MUTED, false));
            card.addView(text(MoneyMath.dollars(offer.inStorePrice) + "  estimated in store", 25, INK, true));
            Double unitPrice = product.unitPrice(storeId);
            if (unitPrice != null) card.addView(text(MoneyMath.dollars(unitPrice) + " per " + product.unitName + "  •  JustMyPick quality " + product.quality + "/100", 13, MUTED, false));
            // Stock below 5 is drawn bold in CORAL: 4 is highlighted, 5 is not. A null stock reads
            // "count not reported" and is never highlighted.
            card.addView(text("Current stock: " + (offer.stock == null ? "count not reported" : offer.stock) + "  •  " + safe(offer.aisle, "Aisle unavailable") + "  •  " + safe(offer.shelf, "Shelf unavailable"), 13, offer.stock != null && offer.stock < 5 ? CORAL : MOSS, offer.stock != null && offer.stock < 5));
            if (offer.promotion != null) card.addView(text(offer.promotion + " • verify at checkout", 13, MOSS, true));
        } else {
            card.addView(text("NOT AVAILABLE AT " + SampleData.store(storeId).shortName.toUpperCase(Locale.US), 15, CORAL, true));
        }
        card.addView(text("Accuracy notice: Package details are sourced, but packaging can change. Store price, stock, promotion, tax, aisle, and shelf are estimates in this prototype and may differ slightly or materially. Verify the barcode, package size, store, and checkout price.", 11, MUTED, false));
        card.addView(text("LIST ACTION ONLY • Saving this item does not order or purchase it.", 11, DARK_MOSS, true));

        LinearLayout actions = row();
        if (detailButton) {
            Button viewButton = smallButton("View options");
            viewButton.setOnClickListener(v -> openProductDetail(product, v));
            actions.addView(viewButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        }
        Button add = smallButton("Add to list");
        // Adding is disabled under the same condition that shows the "NOT AVAILABLE" line, so an
        // unavailable item cannot be added from here.
        add.setEnabled(offer != null && offer.available());
        add.setOnClickListener(v -> addCatalogItem(product.id, 1, v));
        actions.addView(add, new LinearLayout.LayoutParams(0, dp(48), 1));
        card.addView(actions);
        return card;
    }

}
