/*
 * Counts a premium entitlement as active only for apple, google or stripe sources with active or
 * trialing status.
 */
package com.pridatec.savvykin;

final class EntitlementPolicy {
  static boolean active(boolean premium, boolean testMode, String source, String status, long periodEnd, long nowSeconds) {
    // Test-mode grants never count as an active paid entitlement.
    if (!premium || testMode || (!"apple".equals(source) && !"google".equals(source) && !"stripe".equals(source))) return false;
    if (!"active".equals(status) && !"trialing".equals(status)) return false;
    // A period ending exactly now has expired.
    return periodEnd > nowSeconds;
  }
}
