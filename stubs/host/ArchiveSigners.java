/*
 * Stand-in for the platform's APK signature check, whose code does not run on the JVM (set by
 * shadows= in robolectric.properties). The archive is parsed for real without the signature flags;
 * its signers are the certificates of its v1 (JAR) signature.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.CertificateEncodingException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveSigners extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(
        path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
    if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
    Set<Signature> signers = new LinkedHashSet<>();
    byte[] buffer = new byte[8192];
    try (JarFile jar = new JarFile(path, true)) {
      for (JarEntry entry : Collections.list(jar.entries())) {
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        // An entry's signers are known only once it has been read to the end.
        try (InputStream input = jar.getInputStream(entry)) {
          while (input.read(buffer) != -1) {
          }
        }
        CodeSigner[] entrySigners = entry.getCodeSigners();
        // The platform rejects an archive with any unsigned entry.
        if (entrySigners == null) return null;
        for (CodeSigner signer : entrySigners) {
          signers.add(new Signature(
              signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
        }
      }
    } catch (IOException | SecurityException | CertificateEncodingException exception) {
      return null;
    }
    SigningInfo signing = new SigningInfo();
    shadowOf(signing).setSignatures(signers.toArray(new Signature[0]));
    info.signingInfo = signing;
    return info;
  }
}
