/*
 * Stores byte arrays on disk under the app's cache directory, one file per key, and returns them
 * while they are fresh and within a size cap. Keys are hashed with SHA-256 into file names, so any
 * string maps to a fixed-length name. Writes go through a .tmp file and a rename, and each write
 * then calls trim, which deletes the least recently read files until the directory total fits the
 * limit. Every non-private method is synchronized on the instance, so trim and reads never
 * interleave within one cache object. Failures read as a miss or a skipped write.
 */
package com.pridatec.savvykin;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Small file-backed cache with a total size limit; the least recently used entries
 * are evicted first.
 */
final class AppDiskCache {
  private final File directory;
  /**
   * Budget for the sum of entry sizes, enforced only by the trim at the end of each write.
   */
  private final long maxTotalBytes;

  AppDiskCache(Context context, String namespace, long maxTotalBytes) {
    this.directory = new File(context.getCacheDir(), namespace);
    this.maxTotalBytes = maxTotalBytes;
    // A failed mkdirs is tolerated here; write tries again before storing.
    if (!directory.exists()) directory.mkdirs();
  }

  /**
   * Returns null for missing, expired, empty, oversized or unreadable entries, deleting expired
   * and oversized files; maxAgeMs of zero or less disables expiry, e.g. with 60000 a file written
   * 61 seconds ago is dropped.
   */
  synchronized byte[] read(String key, long maxAgeMs, int maxBytes) {
    try {
      File file = fileFor(key);
      if (!file.isFile()) return null;
      if (maxAgeMs > 0 && System.currentTimeMillis() - file.lastModified() > maxAgeMs) {
        file.delete();
        return null;
      }
      long length = file.length();
      if (length <= 0 || length > maxBytes) {
        file.delete();
        return null;
      }
      try (FileInputStream input = new FileInputStream(file);
           ByteArrayOutputStream output = new ByteArrayOutputStream((int) length)) {
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          if (total > maxBytes) return null;
          output.write(buffer, 0, read);
        }
        // Touching the access time is what lets trim evict the least recently used entries
        // first. The modified time stays the write time that expiry counts from.
        Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class)
            .setTimes(null, FileTime.fromMillis(System.currentTimeMillis()), null);
        return output.toByteArray();
      }
    } catch (Exception ignored) {
      return null;
    }
  }

  synchronized String readText(String key, long maxAgeMs, int maxBytes) {
    byte[] bytes = read(key, maxAgeMs, maxBytes);
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }

  synchronized void write(String key, byte[] bytes) {
    // Empty arrays and any single array larger than the whole budget are not stored.
    if (bytes == null || bytes.length == 0 || bytes.length > maxTotalBytes) return;
    try {
      if (!directory.exists() && !directory.mkdirs()) return;
      File target = fileFor(key);
      // Writing to a sibling .tmp first keeps readers from seeing a half-written target;
      // isCacheFile excludes .tmp files from trim's count.
      File temporary = new File(directory, target.getName() + ".tmp");
      try (FileOutputStream output = new FileOutputStream(temporary, false)) {
        output.write(bytes);
        output.flush();
      }
      // Parsed as (exists and delete fails) or rename fails: if an old target cannot be removed
      // the rename is not tried, and in either failure the temporary file is removed.
      if (target.exists() && !target.delete() || !temporary.renameTo(target)) {
        temporary.delete();
      }
      // Trim runs after the rename, so the new entry counts toward the total.
      trim();
    } catch (Exception ignored) {
      // Cache write failures are ignored.
    }
  }

  synchronized void writeText(String key, String value) {
    if (value == null) return;
    write(key, value.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Callers hold the lock. With a limit of 100 and files of 60, 50 and 30 bytes, least recently
   * used first, only the 60-byte file goes.
   */
  private void trim() {
    File[] entries = directory.listFiles(AppDiskCache::isCacheFile);
    if (entries == null) return;
    long total = 0;
    for (File entry : entries) total += entry.length();
    if (total <= maxTotalBytes) return;
    // Sorts oldest access time first, using the modification time when attributes cannot be read.
    Arrays.sort(entries, Comparator.comparingLong(AppDiskCache::lastUsed));
    for (File entry : entries) {
      long size = entry.length();
      // A file that fails to delete keeps its size in the total, and the loop moves on to the next
      // one.
      if (entry.delete()) total -= size;
      if (total <= maxTotalBytes) return;
    }
  }

  private File fileFor(String key) throws Exception {
    // The 32-byte digest becomes a 64-character hex name, so the key text itself never appears in
    // a file name.
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] hash = digest.digest(key.getBytes(StandardCharsets.UTF_8));
    StringBuilder name = new StringBuilder(hash.length * 2);
    for (byte value : hash) {
      // Masking with 0xff maps the signed byte to 0..255, so -1 prints as ff rather than a
      // negative number.
      name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    return new File(directory, name.toString());
  }

  private static long lastUsed(File file) {
    try {
      return Files.readAttributes(file.toPath(), BasicFileAttributes.class).lastAccessTime().toMillis();
    } catch (Exception ignored) {
      return file.lastModified();
    }
  }

  private static boolean isCacheFile(File file) {
    return file.isFile() && !file.getName().endsWith(".tmp");
  }
}
