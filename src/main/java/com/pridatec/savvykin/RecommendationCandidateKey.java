/*
 * Function that casts each input to Models.Product and returns
 * MainActivity.recommendationCandidateRating for it; any other type throws ClassCastException.
 */
package com.pridatec.savvykin;

import java.util.function.Function;

final class RecommendationCandidateKey implements Function {
    RecommendationCandidateKey() {
    }

    @Override
    public Object apply(Object product) {
        return MainActivity.recommendationCandidateRating((Models.Product) product);
    }
}
