/*
 * Pins down the money helpers: rounding to cents, dollar formatting that ignores the device
 * locale, and the tax rate for each category.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import org.junit.Test;

public class MoneyMathTest {
    @Test
    public void roundGoesToNearestCentWithHalvesUp() {
        // 0.125 is exact in binary, so it tests the half-up rule directly; 19.996 shows rounding
        // carrying into the dollars.
        assertEquals(0.13, MoneyMath.round(0.125), 0.0);
        assertEquals(2.34, MoneyMath.round(2.344), 0.0);
        assertEquals(20.0, MoneyMath.round(19.996), 0.0);
    }

    @Test
    public void dollarsUsesUsFormatWhateverTheDeviceLocale() {
        Locale previous = Locale.getDefault();
        try {
            // The German locale uses a comma as the decimal separator, so the expected dot and
            // comma grouping prove the format is fixed. The finally block restores the default for
            // other tests.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("$1,234.50", MoneyMath.dollars(1234.5));
            assertEquals("$0.00", MoneyMath.dollars(0));
        } finally {
            Locale.setDefault(previous);
        }
    }

    @Test
    public void onlyGroceryIsUntaxed() {
        assertEquals(0.0, MoneyMath.taxRate(Models.TaxCategory.GROCERY), 0.0);
        assertEquals(0.06, MoneyMath.taxRate(Models.TaxCategory.HOUSEHOLD), 0.0);
        assertEquals(0.06, MoneyMath.taxRate(Models.TaxCategory.PREPARED), 0.0);
    }
}
