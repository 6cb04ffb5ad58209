/*
 * Sets byte limits for remote images, catalog responses and the disk cache.
 */
package com.pridatec.savvykin;

final class CachePolicy {
  static final int MAX_REMOTE_IMAGE_BYTES = 3 * 1024 * 1024;
  static final int MAX_CATALOG_RESPONSE_BYTES = 2 * 1024 * 1024;
  static final long MAX_DISK_CACHE_BYTES = 40L * 1024L * 1024L;

  private CachePolicy() {}

  /**
   * A 24th of app memory, clamped to 4–12 MiB; for example, 192 MiB gives 8 MiB.
   */
  static int imageMemoryCacheBytes(long appMaxMemoryBytes) {
    long bounded = Math.max(4L * 1024L * 1024L,
        Math.min(12L * 1024L * 1024L, appMaxMemoryBytes / 24L));
    return (int) bounded;
  }
}
