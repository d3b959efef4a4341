/*
 * Checks that OperatorVault.open keeps a 32-byte operator secret through a 60-byte
 * operator-wrap.key file in the no-backup files directory. The activity creates the file at start,
 * and repeated opens return the same bytes. A file cut to 59 bytes, or with its last byte flipped,
 * is replaced by a new secret, which later opens then return again.
 */
package com.jalvara.center.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import host.Launch;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OperatorVaultTest {
  @Test
  public void centerGetsTheStoredSecret() throws Exception {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    View window = controller.get().getWindow().getDecorView();
    Launch.settle(window);
    File dataDir = controller.get().getNoBackupFilesDir();
    assertEquals(60, new File(dataDir, "operator-wrap.key").length());
    assertTrue(Launch.screen(window).toString().contains("operator key: 32 bytes"));
    controller.destroy();
    byte[] secret = OperatorVault.open(dataDir);
    assertEquals(32, secret.length);
    assertArrayEquals(secret, OperatorVault.open(dataDir));
  }

  @Test
  public void replacesAWrapFileOfTheWrongLengthOrTag() throws Exception {
    File dataDir = RuntimeEnvironment.getApplication().getNoBackupFilesDir();
    File file = new File(dataDir, "operator-wrap.key");
    byte[] first = OperatorVault.open(dataDir);
    // Cuts the file to 59 bytes, one short of the expected 60.
    Files.write(file.toPath(), Arrays.copyOf(Files.readAllBytes(file.toPath()), 59));
    byte[] second = OperatorVault.open(dataDir);
    assertFalse(Arrays.equals(first, second));
    assertArrayEquals(second, OperatorVault.open(dataDir));

    byte[] wrapped = Files.readAllBytes(file.toPath());
    // Flips the low bit of the last byte and keeps the length at 60, so only a content check can
    // notice.
    wrapped[59] ^= 1;
    Files.write(file.toPath(), wrapped);
    byte[] third = OperatorVault.open(dataDir);
    assertFalse(Arrays.equals(second, third));
    assertArrayEquals(third, OperatorVault.open(dataDir));
  }
}
