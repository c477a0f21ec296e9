/*
 * Caches poster bytes as files named by the SHA-256 hex of their address, with an expiry age, a
 * per-entry size cap (2 MiB by default) and a total size limit. `knownSize` caches the directory
 * total, and -1 means unknown, so `write` calls `size()` to recount first. Every public operation
 * is synchronized on the instance. Writes go to a temp file that is then renamed; when the total
 * exceeds the limit, `.jpg` files are deleted oldest-modified first. Expired or oversized entries
 * are deleted only when `read` meets them.
 */
package tv.nova.privateapp;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

final class PosterDiskCache {
  private final File directory;
  /**
   * `limit` and `entryLimit` are byte counts; `ttl` is compared with the milliseconds since the
   * file was last modified.
   */
  private final long limit, ttl, entryLimit;
  private long knownSize = -1;
  PosterDiskCache(final File directory, final long limit, final long ttl) {
    this(directory, limit, ttl, 2 * 1024 * 1024);
  }
  PosterDiskCache(final File directory, final long limit, final long ttl, final long entryLimit) {
    this.directory = directory;
    this.limit = limit;
    this.ttl = ttl;
    this.entryLimit = entryLimit;
    directory.mkdirs();
  }
  private File file(final String address) throws Exception {
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
    final StringBuilder name = new StringBuilder();
    // `& 255` makes each byte unsigned for `%02x`, giving 64 lowercase hex characters before
    // ".jpg".
    for (final byte value : digest.digest(address.getBytes("UTF-8"))) {
      name.append(String.format(Locale.ROOT, "%02x", value & 255));
    }
    return new File(directory, name + ".jpg");
  }
  synchronized long size() {
    long total = 0;
    final File[] files = directory.listFiles();
    if (files != null) {
      // Counts every regular file in the directory, including leftover temp files.
      for (final File file : files) if (file.isFile()) total += file.length();
    }
    knownSize = total;
    return total;
  }
  synchronized void remove(final String address) {
    try {
      if (file(address).delete()) knownSize = -1;
    } catch (final Exception ignored) {}
  }
  synchronized int clear() {
    int deleted = 0;
    final File[] files = directory.listFiles();
    if (files != null) for (final File file : files) {
      if (file.isFile() && file.delete()) deleted++;
    }
    knownSize = -1;
    return deleted;
  }
  /**
   * Only checks existence and age; unlike `read`, it neither applies the entry cap nor deletes.
   */
  synchronized boolean has(final String address) {
    try {
      final File file = file(address);
      return file.isFile() && System.currentTimeMillis() - file.lastModified() <= ttl;
    } catch (final Exception ignored) {
      return false;
    }
  }
  synchronized byte[] read(final String address) {
    try {
      final File file = file(address);
      if (!file.isFile()) return null;
      if (System.currentTimeMillis() - file.lastModified() > ttl || file.length() > entryLimit) {
        if (file.delete()) knownSize = -1;
        return null;
      }
      return Files.readAllBytes(file.toPath());
    } catch (final Exception ignored) {
      return null;
    }
  }
  synchronized void write(final String address, final byte[] bytes) {
    // Null, empty and over-cap data are ignored silently.
    if (bytes == null || bytes.length == 0 || bytes.length > entryLimit) return;
    File temporary = null;
    try {
      directory.mkdirs();
      if (knownSize < 0) size();
      final File target = file(address);
      // `length()` is 0 when the target does not exist, so a first write subtracts nothing.
      final long replaced = target.length();
      temporary = File.createTempFile("poster-", ".tmp", directory);
      try (FileOutputStream output = new FileOutputStream(temporary)) {
        output.write(bytes);
      }
      // If the rename fails, the old target is deleted and the rename tried once more; a second
      // failure leaves the size unknown.
      if (!temporary.renameTo(target)) {
        target.delete();
        if (!temporary.renameTo(target)) {
          knownSize = -1;
          return;
        }
      }
      // Adjusts the total for the replaced file: 900 known, 100 replaced and 150 new gives 950.
      knownSize = Math.max(0, knownSize - replaced) + bytes.length;
      if (knownSize <= limit) return;
      // Over the limit: evict the oldest cached posters first.
      final File[] files = directory.listFiles((directoryReference, name) -> name.endsWith(".jpg"));
      if (files == null) {
        knownSize = -1;
        return;
      }
      Arrays.sort(files, Comparator.comparingLong(File::lastModified));
      for (final File old : files) {
        if (knownSize <= limit) break;
        final long length = old.length();
        if (old.delete()) knownSize -= length;
      }
    } catch (final Exception ignored) {
      knownSize = -1;
    } finally {
      // After a successful rename the temp path no longer exists, so this only removes a file left
      // by a failure.
      if (temporary != null) temporary.delete();
    }
  }
}
