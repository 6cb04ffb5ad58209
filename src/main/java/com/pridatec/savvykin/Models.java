/*
 * Immutable records for a store-comparison shopping catalog: stores, products with per-store
 * offers, cart lines and summaries, coupons, and receipts. Each product keeps its offers in a map
 * keyed by store id, so price and availability lookups always go through a store id. Money values
 * pass through MoneyMath.round where they are derived. Here that is a product's unit price and a
 * cart summary's subtotal, tax and total.
 */
package com.pridatec.savvykin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Models {
    private Models() {}

    enum TaxCategory { GROCERY, HOUSEHOLD, PREPARED }

    static final class Store {
        final String id, name, shortName, address, hours;
        final double miles;
        final int minutes;
        Store(String id, String name, String shortName, String address, String hours, double miles, int minutes) {
            this.id = id; this.name = name; this.shortName = shortName; this.address = address;
            this.hours = hours; this.miles = miles; this.minutes = minutes;
        }
    }

    static final class Product {
        final String id, family, brand, name, pack, unitName, measure;
        final double unitCount, rating;
        final int quality;
        final TaxCategory taxCategory;
        final boolean alternative;
        /**
         * Insertion-ordered map filled only by the constructor, keyed by each offer's storeId.
         */
        final Map<String, Offer> offers = new LinkedHashMap<>();

        Product(String id, String family, String brand, String name, String pack, double unitCount,
                String unitName, String measure, double rating, int quality, TaxCategory taxCategory,
                boolean alternative, Offer... offers) {
            this.id=id; this.family=family; this.brand=brand; this.name=name; this.pack=pack;
            this.unitCount=unitCount; this.unitName=unitName; this.measure=measure; this.rating=rating;
            this.quality=quality; this.taxCategory=taxCategory; this.alternative=alternative;
            // A later offer with the same storeId replaces the earlier one's value but keeps the
            // first one's position in iteration order.
            for (Offer offer : offers) this.offers.put(offer.storeId, offer);
        }

        String displayName() { return brand + " " + name; }
        Offer offer(String storeId) { return offers.get(storeId); }

        /**
         * Returns null when the store has no offer, the offer has no in-store price, or unitCount
         * is zero or negative. Example: 5.99 over 12 units is 0.49916, which rounds to 0.50.
         */
        Double unitPrice(String storeId) {
            Offer offer = offer(storeId);
            if (offer == null || offer.inStorePrice == null || unitCount <= 0) return null;
            return MoneyMath.round(offer.inStorePrice / unitCount);
        }
    }

    static final class Offer {
        final String storeId, aisle, shelf, promotion;
        final Double inStorePrice, onlinePrice;
        final Integer stock;

        Offer(String storeId, Double inStorePrice, Double onlinePrice, Integer stock,
              String aisle, String shelf, String promotion) {
            this.storeId=storeId; this.inStorePrice=inStorePrice; this.onlinePrice=onlinePrice;
            this.stock=stock; this.aisle=aisle; this.shelf=shelf; this.promotion=promotion;
        }

        /**
         * Needs an in-store price; a null stock counts as available, but a stock of zero or less
         * does not.
         */
        boolean available() { return inStorePrice != null && (stock == null || stock > 0); }
    }

    static final class ProductDetails {
        final String itemCode, barcode, quantity, weightOrMeasure, ratingEvidence,
                sourceName, sourceUrl, verifiedOn;

        ProductDetails(String itemCode, String barcode, String quantity, String weightOrMeasure,
                       String ratingEvidence, String sourceName, String sourceUrl, String verifiedOn) {
            this.itemCode = itemCode;
            this.barcode = barcode;
            this.quantity = quantity;
            this.weightOrMeasure = weightOrMeasure;
            this.ratingEvidence = ratingEvidence;
            this.sourceName = sourceName;
            this.sourceUrl = sourceUrl;
            this.verifiedOn = verifiedOn;
        }
    }

    /**
     * Quantity is the one mutable field here, so a cart line can be changed in place.
     */
    static final class CartLine { final String productId; int quantity;
        CartLine(String productId, int quantity) { this.productId=productId; this.quantity=quantity; } }

    static final class CartSummary {
        final Store store; final double subtotal, tax, total; final int unavailable;
        /**
         * Total is built from the already-rounded parts. Example: subtotal 10.004 becomes 10.00
         * and tax 0.6012 becomes 0.60, giving a total of 10.60.
         */
        CartSummary(Store store, double subtotal, double tax, int unavailable) {
            this.store=store; this.subtotal=MoneyMath.round(subtotal); this.tax=MoneyMath.round(tax);
            this.total=MoneyMath.round(this.subtotal + this.tax); this.unavailable=unavailable;
        }
    }

    static final class Coupon { final String storeId,title,detail,expires;
        Coupon(String storeId,String title,String detail,String expires){this.storeId=storeId;this.title=title;this.detail=detail;this.expires=expires;}}

    static final class Receipt {
        final String storeId,storeName,dateLabel; final double total;
        final List<ReceiptLine> lines;
        final Map<String, ManualItems.Item> manualItems;
        Receipt(String storeId,String storeName,String dateLabel,double total,List<ReceiptLine> lines){
            // Delegates with an empty manual-item map.
            this(storeId, storeName, dateLabel, total, lines, new LinkedHashMap<>());
        }

        Receipt(String storeId,String storeName,String dateLabel,double total,List<ReceiptLine> lines,
                Map<String, ManualItems.Item> manualItems){
            // Both collections are copied into new containers, so later edits to the caller's list
            // or map do not change the receipt. A null argument throws NullPointerException from
            // the copy constructors.
            this.manualItems = new LinkedHashMap<>(manualItems);
            this.storeId=storeId; this.storeName=storeName; this.dateLabel=dateLabel; this.total=total;
            this.lines=new ArrayList<>(lines); }
    }

    static final class ReceiptLine { final String productId,name,pack; final int quantity; final double unitPrice;
        ReceiptLine(String productId,String name,String pack,int quantity,double unitPrice){this.productId=productId;this.name=name;this.pack=pack;this.quantity=quantity;this.unitPrice=unitPrice;}}
}
