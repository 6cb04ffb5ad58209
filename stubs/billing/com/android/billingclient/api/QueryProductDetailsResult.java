// Stand-in for Google Play Billing's QueryProductDetailsResult: the stand-in finds no products, so
// the list is always empty.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsResult {
    QueryProductDetailsResult() {
    }

    public List<ProductDetails> getProductDetailsList() {
        return Collections.emptyList();
    }
}
