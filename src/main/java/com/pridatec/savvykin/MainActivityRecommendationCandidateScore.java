/*
 * Exposes MainActivity.recommendationCandidateScore as a raw ToIntFunction; inputs that are not
 * Models.Product fail the cast.
 */
package com.pridatec.savvykin;

import java.util.function.ToIntFunction;

final class MainActivityRecommendationCandidateScore implements ToIntFunction {
    @Override
    public int applyAsInt(Object product) {
        return MainActivity.recommendationCandidateScore((Models.Product)product);
    }
}
