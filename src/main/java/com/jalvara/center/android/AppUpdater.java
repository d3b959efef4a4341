/*
 * Checks a remote JSON release feed for a newer build of this app. It downloads that build's APK
 * into a cache folder keyed by its sha256, and checks the file against the feed entry and the
 * installed package before giving out a content URI to install it. check decides whether an update
 * exists and whether its APK is already cached, download fetches and records it, and
 * verifyForInstall checks the file again just before use. The shared state is the "downloaded"
 * preference, the raw metadata of the last APK that passed verification, which check prunes once
 * the installed version catches up and falls back on when the feed cannot be read.
 */
package com.jalvara.center.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.LongConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdater {
    private static final String FEED = "https://updates.example/platform/android/update.json";
    private static final String DOWNLOADED = "downloaded";
    private static final int MAX_METADATA = 16 * 1024;

    private final Context context;
    private final PackageManager packages;
    private final SharedPreferences prefs;

    AppUpdater(Context context) {
        this.context = context.getApplicationContext();
        packages = this.context.getPackageManager();
        prefs = this.context.getSharedPreferences("center-app-update", Context.MODE_PRIVATE);
    }

    /**
     * Returns null unless the feed's version code is above the installed one; otherwise ready
     * tells whether a verified APK is already cached. Example: installed 40 and feed 41 with
     * nothing cached gives ready false, while feed 40 gives null.
     */
    Release check() throws Exception {
        long installed = versionCode(packages.getPackageInfo(context.getPackageName(), 0));
        String recorded = prefs.getString(DOWNLOADED, "");
        // A recorded download at or below the installed version is no longer needed, so its APK
        // and record are removed; an unreadable record is just cleared.
        if (!recorded.isEmpty()) {
            try {
                UpdateSpec spec = parse(recorded);
                if (spec.versionCode <= installed) {
                    Files.deleteIfExists(apkFile(context, spec.sha256).toPath());
                    prefs.edit().remove(DOWNLOADED).apply();
                    recorded = "";
                }
            } catch (IOException | JSONException ignored) {
                prefs.edit().remove(DOWNLOADED).apply();
                recorded = "";
            }
        }
        String feed;
        UpdateSpec spec;
        try {
            feed = readFeed();
            spec = parse(feed);
        } catch (IOException | JSONException exception) {
            // With the feed unreachable or malformed, a recorded download that is still newer and
            // still verifies is offered as ready (installed 40, recorded 41 gives that Release);
            // otherwise the feed error is rethrown.
            if (!recorded.isEmpty()) {
                UpdateSpec downloaded = parse(recorded);
                if (downloaded.versionCode > installed && hasVerifiedApk(downloaded)) {
                    return new Release(downloaded, recorded, true);
                }
            }
            throw exception;
        }
        if (spec.versionCode <= installed) {
            return null;
        }
        return new Release(spec, feed, hasVerifiedApk(spec));
    }

    /**
     * The stored record changes only after the new APK has verified and been moved into place, so
     * a failed download leaves the previous one as it was.
     */
    Release download(Release release, LongConsumer progress) throws Exception {
        UpdateSpec spec = release.spec;
        File apk = apkFile(context, spec.sha256);
        Files.createDirectories(apk.getParentFile().toPath());
        // The temporary file sits beside the target so the ATOMIC_MOVE below stays on one file
        // system.
        File incoming = File.createTempFile("pending-", ".apk", apk.getParentFile());
        try {
            HttpsURLConnection connection = connect(spec.url);
            try {
                long length = connection.getContentLengthLong();
                // A length of -1 means no Content-Length was sent, and the check is skipped.
                if (length >= 0 && length != spec.bytes) {
                    throw new IOException("Unexpected APK length");
                }
                try (InputStream input = connection.getInputStream();
                        FileOutputStream output = new FileOutputStream(incoming)) {
                    spec.receive(input, output, progress);
                    output.getFD().sync();
                }
            } finally {
                connection.disconnect();
            }
            verifyArchive(incoming, spec);
            Files.move(incoming.toPath(), apk.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // The old record is read before it is overwritten so removeSuperseded can delete the
            // APK it named, unless that APK has the new hash.
            String previous = prefs.getString(DOWNLOADED, "");
            prefs.edit().putString(DOWNLOADED, release.metadata).apply();
            removeSuperseded(previous, spec.sha256);
            return new Release(spec, release.metadata, true);
        } finally {
            // After a successful move there is nothing left to delete; after a failure this
            // removes the partial file.
            incoming.delete();
        }
    }

    /**
     * The file is checked again right before install, and the URI names it by hash under this
     * package's ".updates" authority.
     */
    Uri verifyForInstall(Release release) throws Exception {
        UpdateSpec spec = release.spec;
        verifyFile(spec);
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + ".updates")
                .appendPath("apk")
                .appendPath(spec.sha256)
                .appendPath("update.apk")
                .build();
    }

    static File apkFile(Context context, String sha256) {
        return new File(new File(context.getCacheDir(), "center-updates"), sha256 + ".apk");
    }

    private void removeSuperseded(String recorded, String active) {
        if (recorded.isEmpty()) {
            return;
        }
        try {
            UpdateSpec previous = parse(recorded);
            if (!active.equals(previous.sha256)) {
                apkFile(context, previous.sha256).delete();
            }
        } catch (IOException | JSONException ignored) {
        }
    }

    private boolean hasVerifiedApk(UpdateSpec spec)
            throws PackageManager.NameNotFoundException {
        try {
            verifyFile(spec);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private void verifyFile(UpdateSpec spec)
            throws IOException, PackageManager.NameNotFoundException {
        File apk = apkFile(context, spec.sha256);
        // File.length is 0 for a missing file, so this single test rejects a missing, truncated or
        // padded APK before it is read.
        if (apk.length() != spec.bytes) {
            throw new IOException("APK is unavailable or has the wrong size");
        }
        try (InputStream stored = new FileInputStream(apk)) {
            // The stored copy goes through spec.receive with no output or progress callback; any
            // IOException it raises counts as a failed check in hasVerifiedApk.
            spec.receive(stored, null, null);
        }
        verifyArchive(apk, spec);
    }

    private void verifyArchive(File apk, UpdateSpec spec)
            throws IOException, PackageManager.NameNotFoundException {
        // GET_SIGNING_CERTIFICATES exists from API 28 (P); signers reads the field that matches
        // each flag.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
        PackageInfo update = packages.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        // getPackageArchiveInfo gives null for a file it cannot parse; the version name must equal
        // spec.version before acceptsArchive gets the package name, both version codes and both
        // signer sets.
        if (update == null || !spec.version.equals(update.versionName)
                || !spec.acceptsArchive(update.packageName, versionCode(installed),
                versionCode(update), signers(installed), signers(update))) {
            throw new IOException("APK version, package or signing certificate mismatch");
        }
    }

    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    private static Set<Signature> signers(PackageInfo info) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signatures = info.signingInfo == null
                    ? null : info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        return signatures == null
                ? Collections.emptySet() : new HashSet<>(Arrays.asList(signatures));
    }

    private static UpdateSpec parse(String metadata) throws JSONException, IOException {
        JSONObject object = new JSONObject(metadata);
        // Accepts only schema 1, ABI arm64-v8a and a min_sdk from API 26 up to this device's
        // level, so min_sdk 33 on an API 30 device fails with IOException. A missing field raises
        // JSONException.
        if (object.getInt("schema") != 1 || !"arm64-v8a".equals(object.getString("abi"))
                || object.getInt("min_sdk") < Build.VERSION_CODES.O
                || object.getInt("min_sdk") > Build.VERSION.SDK_INT) {
            throw new IOException("Unsupported release metadata");
        }
        return new UpdateSpec(
                object.getString("package"),
                object.getString("version"),
                object.getLong("version_code"),
                object.getString("url"),
                object.getLong("bytes"),
                object.getString("sha256"));
    }

    private static String readFeed() throws IOException {
        HttpsURLConnection connection = connect(FEED);
        try {
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The size is tested before each write, so the buffer never passes
                    // MAX_METADATA: with 16380 bytes held, an 8-byte read makes 16388 and fails.
                    // Polling the interrupt flag here lets a check be cancelled between reads.
                    if (Thread.currentThread().isInterrupted()
                            || output.size() + count > MAX_METADATA) {
                        throw new IOException("Interrupted or oversized release metadata");
                    }
                    output.write(buffer, 0, count);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpsURLConnection connect(String value) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(value).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // An uncompressed body keeps Content-Length equal to the APK size that download compares
        // with spec.bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            // getResponseCode sends the request. With redirects off, a 3xx reply fails here like
            // any other non-200 status, and the connection is closed before the error propagates.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Release server unavailable");
            }
            return connection;
        } catch (IOException | RuntimeException exception) {
            connection.disconnect();
            throw exception;
        }
    }

    /**
     * metadata is the exact JSON text the spec came from, which download stores; ready is true
     * only when a verified APK for spec.sha256 is cached.
     */
    static final class Release {
        final UpdateSpec spec;
        final String metadata;
        final boolean ready;

        Release(UpdateSpec spec, String metadata, boolean ready) {
            this.spec = spec;
            this.metadata = metadata;
            this.ready = ready;
        }
    }
}
