// Stand-in for Google Play Billing's ProductDetailsResponseListener: receives the products a query
// found.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
}
