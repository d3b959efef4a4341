/*
 * Describes one release and the checks its archive must pass. The constructor refuses any field
 * outside fixed rules, so the other methods can rely on the stored values. acceptsArchive()
 * compares a downloaded package with the installed one, and receive() copies the stream while it
 * enforces the size and the SHA-256 hash.
 */
package com.jalvara.center.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.function.LongConsumer;

final class UpdateSpec {
  static final String PACKAGE = "com.jalvara.center.android";
  static final String ORIGIN = "https://jalvara.com/platform/android/";
  /**
   * Caps accepted releases at 150 MiB, which is 157,286,400 bytes.
   */
  private static final long MAX_BYTES = 150L * 1024 * 1024;
  final String version;
  final long versionCode;
  final String url;
  final long bytes;
  final String sha256;

  UpdateSpec(String packageName, String version, long versionCode,
      String url, long bytes, String sha256) throws IOException {
    // The version needs three numeric parts, the last one exactly 14 digits. The URL must equal
    // ORIGIN plus a fixed file name built from those 14 digits, so version "1.2.<d>" requires
    // ORIGIN + "jalvara-center-android-arm64-<d>.apk".
    if (!PACKAGE.equals(packageName)
            || !version.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{14}")
            || versionCode <= 0
            || bytes <= 0
            || bytes > MAX_BYTES
            || !validHash(sha256)
            || !url.equals(ORIGIN + "jalvara-center-android-arm64-"
                    + version.substring(version.length() - 14) + ".apk")) {
      throw new IOException("Invalid Control Center release");
    }
    this.version = version;
    this.versionCode = versionCode;
    this.url = url;
    this.bytes = bytes;
    this.sha256 = sha256;
  }

  /**
   * Only lowercase hex passes; an uppercase digest is rejected.
   */
  static boolean validHash(String value) {
    return value.matches("[a-f0-9]{64}");
  }

  <T> boolean acceptsArchive(String packageName, long installedCode,
      long archiveCode, Set<T> installedCerts, Set<T> archiveCerts) {
    // The version code must match the spec exactly and be strictly newer than the installed one.
    // An empty installed certificate set is refused, so two empty sets never count as a match.
    return PACKAGE.equals(packageName)
            && archiveCode == versionCode
            && archiveCode > installedCode
            && !installedCerts.isEmpty()
            && installedCerts.equals(archiveCerts);
  }

  void receive(InputStream in, OutputStream out, LongConsumer progress) throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
    byte[] buffer = new byte[128 * 1024];
    long total = 0;
    for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
      total += read;
      // Checked right after counting, so an overlong stream fails before the excess bytes are
      // written. The interrupt flag is what shutdownNow() in UpdateBar sets.
      if (Thread.currentThread().isInterrupted() || total > bytes) {
        throw new IOException("Interrupted or oversized APK");
      }
      // A null out stream only hashes the data.
      if (out != null) out.write(buffer, 0, read);
      digest.update(buffer, 0, read);
      if (progress != null) progress.accept(total);
    }
    StringBuilder actual = new StringBuilder(64);
    // Hex-encodes each byte as two lowercase digits, for example 0x0a becomes "0a", which matches
    // the format that validHash accepts.
    for (byte value : digest.digest()) {
      actual.append(Character.forDigit((value & 0xff) >>> 4, 16));
      actual.append(Character.forDigit(value & 0x0f, 16));
    }
    // A stream shorter than the declared size fails here, because the total must match exactly.
    if (total != bytes || !sha256.contentEquals(actual)) {
      throw new IOException("APK integrity check failed");
    }
  }
}
