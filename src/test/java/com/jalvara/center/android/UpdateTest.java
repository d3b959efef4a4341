/*
 * Tests of the in-app updater against a local HTTPS server. serve() writes a one-release feed and
 * a copied APK into a temporary folder and starts UpdateServer on first use; later calls overwrite
 * those files, which the server reads afresh for each request. The UI tests start MainActivity and
 * judge the update bar by the text and button labels on screen, settling the main looper after
 * each click. Other tests call AppUpdater, UpdateSpec and UpdateProvider directly. The
 * "downloaded" entry of the "center-app-update" preferences records the feed metadata of a
 * finished download.
 */
package com.jalvara.center.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import host.Launch;
import host.UpdateServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /** The release that the build makes from the app's own manifest. */
  private static final String VERSION = "1.1.20261219000000";
  /**
   * The timestamp in this name matches the last part of VERSION; the spec refuses a URL whose name
   * disagrees with the version.
   */
  private static final String NAME = "jalvara-center-android-arm64-20261219000000.apk";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs =
      context.getSharedPreferences("center-app-update", Context.MODE_PRIVATE);
  private UpdateServer server;
  private ActivityController<MainActivity> controller;
  private View window;

  @After
  public void stop() {
    if (controller != null) controller.destroy();
    if (server != null) server.close();
  }

  @Test
  public void checksOnStartAndOnItsButton() throws Exception {
    // Version code 1 counts as up to date, while code 2 is offered as a new version.
    serve("release.apk", 1, null);
    start();
    assertShows("已是最新版本", "检查更新");
    // With the feed gone the server answers 404, so the check fails and the button becomes the
    // retry button.
    Files.delete(feed());
    click("检查更新");
    assertShows("检查更新失败", "重试");
    serve("release.apk", 2, null);
    click("重试");
    assertShows("新版本 " + VERSION, "下载并安装");
  }

  @Test
  public void downloadsThenInstallsOnceAllowed() throws Exception {
    String metadata = serve("release.apk", 2, null);
    String sha256 = new JSONObject(metadata).getString("sha256");
    start();
    // The download is started while the activity is paused.
    controller.pause();
    click("下载并安装");
    assertShows("更新已下载", "安装更新");
    File apk = AppUpdater.apkFile(context, sha256);
    assertArrayEquals(Files.readAllBytes(served()), Files.readAllBytes(apk.toPath()));
    // The record is the feed's JSON string, stored unchanged.
    assertEquals(metadata, prefs.getString("downloaded", ""));

    controller.resume();
    // Without permission to install unknown apps, the click opens the system settings page for
    // this package and leaves the install button in place.
    click("安装更新");
    assertShows("请允许控制中心安装更新", "安装更新");
    Intent settings = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + UpdateSpec.PACKAGE, settings.getDataString());

    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
    // After the permission is granted, resuming the activity is enough to launch the installer,
    // with no further click.
    controller.pause().resume();
    Launch.settle(window);
    Intent installer = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The APK is exposed through the updates provider under its hash with a fixed file name, as in
    // .../apk/<64 hex digits>/update.apk.
    assertEquals("content://com.jalvara.center.android.updates/apk/" + sha256 + "/update.apk",
        installer.getDataString());
    assertEquals(UpdateProvider.APK_MIME, installer.getType());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream input = context.getContentResolver().openInputStream(installer.getData())) {
      assertArrayEquals(Files.readAllBytes(apk.toPath()), input.readAllBytes());
    }
  }

  @Test
  public void rejectsAWrongHashOrAnotherSigner() throws Exception {
    // With sixty-four zeros as the hash, the download fails verification and nothing is left in
    // the cache folder.
    serve("release.apk", 2, "0".repeat(64));
    start();
    click("下载并安装");
    assertShows("下载或校验失败，请重试", "下载并安装");
    File updates = new File(context.getCacheDir(), "center-updates");
    assertEquals(0, updates.list().length);

    // other.apk is served with its own correct hash, so only the signer check can refuse it; check
    // and download are called without the UI.
    serve("other.apk", 2, null);
    AppUpdater updater = new AppUpdater(context);
    assertThrows(IOException.class, () -> updater.download(updater.check(), null));
    assertEquals(0, updates.list().length);
  }

  @Test
  public void checkFallsBackToARecordedDownloadUntilItIsInstalled() throws Exception {
    AppUpdater updater = new AppUpdater(context);
    // An earlier download that the new one supersedes.
    String earlier = serve("other.apk", 2, null);
    File earlierApk = AppUpdater.apkFile(context, new JSONObject(earlier).getString("sha256"));
    earlierApk.getParentFile().mkdirs();
    Files.copy(served(), earlierApk.toPath());
    prefs.edit().putString("downloaded", earlier).commit();
    serve("release.apk", 2, null);
    AppUpdater.Release release = updater.check();
    // A recorded download with another hash does not make the new release ready.
    assertFalse(release.ready);
    File apk = AppUpdater.apkFile(context, release.spec.sha256);
    updater.download(release, null);
    // Finishing the new download removes the superseded APK.
    assertFalse(earlierApk.exists());

    Files.delete(feed());
    // With the feed missing, check falls back to the recorded download, which is ready to install.
    assertTrue(updater.check().ready);
    // Raising the installed version code to the release's 2 makes the recorded download count as
    // installed, so check fails, deletes the APK and clears the record to "".
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(UpdateSpec.PACKAGE)
        .setLongVersionCode(2);
    assertThrows(IOException.class, updater::check);
    assertFalse(apk.exists());
    assertEquals("", prefs.getString("downloaded", ""));
  }

  @Test
  public void specRefusesInvalidReleases() throws Exception {
    String url = UpdateSpec.ORIGIN + NAME;
    String hash = "a".repeat(64);
    // The baseline is accepted; each call below changes one argument and must be refused.
    new UpdateSpec(UpdateSpec.PACKAGE, VERSION, 2, url, 1, hash);
    assertThrows(IOException.class, () -> new UpdateSpec("com.other", VERSION, 2, url, 1, hash));
    assertThrows(IOException.class,
        () -> new UpdateSpec(UpdateSpec.PACKAGE, "1.1.2026", 2, url, 1, hash));
    assertThrows(IOException.class,
        () -> new UpdateSpec(UpdateSpec.PACKAGE, VERSION, 0, url, 1, hash));
    assertThrows(IOException.class,
        () -> new UpdateSpec(UpdateSpec.PACKAGE, VERSION, 2, url, 0, hash));
    // The size limit is 150 MiB, which is 157,286,400 bytes; one byte more is refused.
    assertThrows(IOException.class, () -> new UpdateSpec(
        UpdateSpec.PACKAGE, VERSION, 2, url, 150L * 1024 * 1024 + 1, hash));
    assertThrows(IOException.class, () -> new UpdateSpec(
        UpdateSpec.PACKAGE, VERSION, 2, url, 1, hash.toUpperCase()));
    assertThrows(IOException.class, () -> new UpdateSpec(
        UpdateSpec.PACKAGE, VERSION, 2, url.replace("2026", "2027"), 1, hash));
  }

  @Test
  public void specAcceptsOnlyTheNewerArchiveOfTheSameSigners() throws Exception {
    UpdateSpec spec = new UpdateSpec(
        UpdateSpec.PACKAGE, VERSION, 2, UpdateSpec.ORIGIN + NAME, 1, "a".repeat(64));
    Set<String> signers = Collections.singleton("release");
    // Accepted only with 1 and 2 as the numbers and the same non-empty signer set twice. Raising
    // the first number to 2 or the second to 3 fails, as do empty or differing signer sets.
    assertTrue(spec.acceptsArchive(UpdateSpec.PACKAGE, 1, 2, signers, signers));
    assertFalse(spec.acceptsArchive("com.other", 1, 2, signers, signers));
    assertFalse(spec.acceptsArchive(UpdateSpec.PACKAGE, 1, 3, signers, signers));
    assertFalse(spec.acceptsArchive(UpdateSpec.PACKAGE, 2, 2, signers, signers));
    assertFalse(spec.acceptsArchive(UpdateSpec.PACKAGE, 1, 2, Collections.emptySet(),
        Collections.emptySet()));
    assertFalse(spec.acceptsArchive(UpdateSpec.PACKAGE, 1, 2, signers,
        Collections.singleton("other")));
  }

  @Test
  public void receiveRejectsShortOversizedAndAlteredStreams() throws Exception {
    byte[] apk = "release".getBytes(UTF_8);
    UpdateSpec spec = new UpdateSpec(UpdateSpec.PACKAGE, VERSION, 2, UpdateSpec.ORIGIN + NAME,
        apk.length, sha256(apk));
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    spec.receive(new ByteArrayInputStream(apk), output, null);
    assertArrayEquals(apk, output.toByteArray());
    // Three wrong versions of the 7-byte "release": one byte short, one trailing zero byte too
    // many, and the same length with one letter changed.
    for (byte[] wrong : new byte[][] {Arrays.copyOf(apk, apk.length - 1),
        Arrays.copyOf(apk, apk.length + 1), "relaase".getBytes(UTF_8)}) {
      output.reset();
      assertThrows(IOException.class,
          () -> spec.receive(new ByteArrayInputStream(wrong), output, null));
      // Even for the oversized stream, no more than the declared 7 bytes reach the output.
      assertTrue(output.size() <= apk.length);
    }
  }

  @Test
  public void providerServesOnlyWellFormedReadRequests() throws Exception {
    UpdateProvider provider = Robolectric.setupContentProvider(UpdateProvider.class);
    String hash = "a".repeat(64);
    File apk = AppUpdater.apkFile(context, hash);
    apk.getParentFile().mkdirs();
    Files.write(apk.toPath(), new byte[5]);
    Uri uri = Uri.parse("content://com.jalvara.center.android.updates/apk/" + hash + "/update.apk");
    try (Cursor cursor = provider.query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("JalvaRa-Center-update.apk",
          cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      assertEquals(5, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
    assertEquals(UpdateProvider.APK_MIME, provider.getType(uri));
    provider.openFile(uri, "r").close();
    assertThrows(FileNotFoundException.class, () -> provider.openFile(uri, "rw"));
    // Each variant differs from the good URI in one way: a query, a fragment, an extra path
    // segment, another authority, an uppercase hash or another file name. Both query and openFile
    // must refuse all of them.
    for (String bad : new String[] {uri + "?x=1", uri + "#x", uri + "/x",
        uri.toString().replace("updates", "files"), uri.toString().replace("aaa", "AAA"),
        uri.toString().replace("update.apk", "other.apk")}) {
      assertNull(bad, provider.query(Uri.parse(bad), null, null, null, null));
      assertThrows(bad, FileNotFoundException.class,
          () -> provider.openFile(Uri.parse(bad), "r"));
    }
  }

  /** Serves a feed of one release, with the APK's own hash unless another is given. */
  private String serve(String apk, long versionCode, String sha256) throws Exception {
    Files.createDirectories(feed().getParent());
    Files.copy(Paths.get("target/update", apk), served(), StandardCopyOption.REPLACE_EXISTING);
    String metadata = new JSONObject().put("schema", 1).put("abi", "arm64-v8a")
        .put("min_sdk", 26).put("package", UpdateSpec.PACKAGE).put("version", VERSION)
        .put("version_code", versionCode).put("url", UpdateSpec.ORIGIN + NAME)
        .put("bytes", Files.size(served()))
        .put("sha256", sha256 == null ? sha256(Files.readAllBytes(served())) : sha256)
        .toString();
    Files.write(feed(), metadata.getBytes(UTF_8));
    // The server is created once per test and bound to port 443; later calls only rewrite the
    // files it serves.
    if (server == null) server = new UpdateServer(folder.getRoot().toPath());
    return metadata;
  }

  private Path feed() {
    return folder.getRoot().toPath().resolve("platform/android/update.json");
  }

  private Path served() {
    return feed().resolveSibling(NAME);
  }

  private static String sha256(byte[] data) throws Exception {
    // %064x restores the leading zeros that BigInteger drops, so a digest starting with byte 0x00
    // still gives 64 hex digits.
    return String.format("%064x",
        new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
  }

  private void start() throws Exception {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    window = controller.get().getWindow().getDecorView();
    Launch.settle(window);
  }

  private void click(String label) throws Exception {
    for (Button button : Launch.views(window, Button.class)) {
      // Clicks every button with that label, then settles until the update task ends.
      if (label.contentEquals(button.getText())) button.performClick();
    }
    Launch.settle(window);
  }

  private void assertShows(String message, String button) throws IOException {
    String screen = Launch.screen(window).toString();
    // The trailing comma makes the label match a whole list entry rather than a prefix of a longer
    // one. It needs another entry after it, because the list's last entry ends with "]" instead.
    assertTrue(screen, screen.contains("text: " + message + ",")
        && screen.contains("button: " + button + ","));
  }
}
