/*
 * Rounds amounts to cents, formats them as US-dollar strings, and returns tax rates: zero for
 * GROCERY, six percent otherwise.
 */
package com.pridatec.savvykin;

import java.util.Locale;

final class MoneyMath {
    private MoneyMath() {}
    static double round(double value) { return Math.round(value * 100.0) / 100.0; }
    static String dollars(double value) { return String.format(Locale.US, "$%,.2f", value); }
    static double taxRate(Models.TaxCategory category) { return category == Models.TaxCategory.GROCERY ? 0.0 : 0.06; }
}
