/*
 * Exposes MainActivity.recommendationCandidateKey as a raw Function, casting each input to
 * Models.Product.
 */
package com.pridatec.savvykin;

import java.util.function.Function;

final class MainActivityRecommendationCandidateKey implements Function {
    @Override
    public Object apply(Object product) {
        return MainActivity.recommendationCandidateKey((Models.Product)product);
    }
}
