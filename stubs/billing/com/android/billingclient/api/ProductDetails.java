// Stand-in for Google Play Billing's ProductDetails: only the shape the app reads. The stand-in
// never returns any product, so nothing here is ever made by it.
package com.android.billingclient.api;

import java.util.List;

public abstract class ProductDetails {
    public abstract String getProductId();

    /** Null for a product that is not a subscription. */
    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    public abstract static class SubscriptionOfferDetails {
        /** Null for a base plan. */
        public abstract String getOfferId();

        public abstract String getOfferToken();

        public abstract PricingPhases getPricingPhases();
    }

    public abstract static class PricingPhases {
        public abstract List<PricingPhase> getPricingPhaseList();
    }

    public abstract static class PricingPhase {
        public abstract String getFormattedPrice();

        /** An ISO 8601 period such as "P1M" or "P1Y". */
        public abstract String getBillingPeriod();

        public abstract int getRecurrenceMode();
    }

    public static final class RecurrenceMode {
        public static final int INFINITE_RECURRING = 1;

        private RecurrenceMode() {
        }
    }
}
