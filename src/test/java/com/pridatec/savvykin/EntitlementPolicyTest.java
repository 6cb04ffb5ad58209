/*
 * Checks the static rule that decides whether a purchase grants access, using a fixed clock so the
 * period-end comparison is deterministic. Each assertion changes one argument from a passing
 * grant: the paid flag, the test flag, the store, the status or the period end.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EntitlementPolicyTest {
    private static final long NOW = 1_700_000_000L;

    @Test
    public void onlyPaidNonTestGrantsFromKnownStoresCount() {
        // The baseline grant is paid, not a test purchase, in active status and ending one second
        // after the given time; three store values pass with it.
        assertTrue(EntitlementPolicy.active(true, false, "apple", "active", NOW + 1, NOW));
        assertTrue(EntitlementPolicy.active(true, false, "google", "active", NOW + 1, NOW));
        assertTrue(EntitlementPolicy.active(true, false, "stripe", "active", NOW + 1, NOW));
        assertFalse(EntitlementPolicy.active(false, false, "google", "active", NOW + 1, NOW));
        assertFalse(EntitlementPolicy.active(true, true, "google", "active", NOW + 1, NOW));
        assertFalse(EntitlementPolicy.active(true, false, "promo", "active", NOW + 1, NOW));
        // A null store is refused like an unknown one rather than causing a failure.
        assertFalse(EntitlementPolicy.active(true, false, null, "active", NOW + 1, NOW));
    }

    @Test
    public void needsActiveOrTrialingStatusAndAPeriodEndingAfterNow() {
        assertTrue(EntitlementPolicy.active(true, false, "google", "trialing", NOW + 1, NOW));
        assertFalse(EntitlementPolicy.active(true, false, "google", "canceled", NOW + 1, NOW));
        assertFalse(EntitlementPolicy.active(true, false, "google", null, NOW + 1, NOW));
        // A period ending exactly at the current time already counts as lapsed, so the end must be
        // strictly later.
        assertFalse(EntitlementPolicy.active(true, false, "google", "active", NOW, NOW));
    }
}
