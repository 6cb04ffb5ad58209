// Stand-in for Google Play Billing's BillingFlowParams: the stand-in opens no purchase flow, so
// the values are not kept.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        /**
         * The list is dropped here, as is the account id below; the real builder keeps both for
         * the purchase flow.
         */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static final class ProductDetailsParams {
        private ProductDetailsParams() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private Builder() {
            }

            public Builder setProductDetails(ProductDetails details) {
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams();
            }
        }
    }
}
