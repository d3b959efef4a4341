/*
 * Stand-in for the device's part before the app runs (set by application= in
 * robolectric.properties): it installs the AndroidKeyStore provider and records the installed
 * app's signer, the release certificate that the build makes.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.CertificateFactory;

public final class DeviceApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    Security.addProvider(new DeviceKeyStore());
    try (InputStream certificate = new FileInputStream(System.getProperty("center.signer"))) {
      SigningInfo signing = new SigningInfo();
      shadowOf(signing).setSignatures(new Signature[] {new Signature(
          CertificateFactory.getInstance("X.509").generateCertificate(certificate).getEncoded())});
      shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
          .signingInfo = signing;
    } catch (IOException | GeneralSecurityException exception) {
      throw new IllegalStateException(exception);
    }
  }
}
