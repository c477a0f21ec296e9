/*
 * Part of the stand-in TV: its package manager as it reads packages. NOVA is installed signed, as
 * every installed app is, by NOVA's release certificate (target/stub/release.pem, which the
 * stand-in NOVA server makes and signs its updates with); Robolectric installs it unsigned. A
 * package's SigningInfo reports the signers found in it (Robolectric's own reports only those a
 * test sets), and a package's signature is checked over bytes read with pread, as Android reads
 * incremental files: its memory mapping of the others has no counterpart in the JVM. The shadows
 * are registered in robolectric.properties.
 */
package tv.nova.host;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.os.incremental.IncrementalManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class TvPackages {
    private TvPackages() {}

    /** NOVA as the TV installed it: signed by the release certificate, once the stand-in server has made it. */
    public static void signed() {
        File pem = new File("target/stub/release.pem");
        if (!pem.isFile()) return;
        try (InputStream in = new FileInputStream(pem)) {
            Signature release = new Signature(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
            Context c = RuntimeEnvironment.getApplication();
            Shadows.shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).signingInfo =
                    new SigningInfo(new SigningDetails(new Signature[] {release}, SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V2));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Android's own SigningInfo, reporting the signers that the package manager found. */
    @Implements(value = SigningInfo.class, minSdk = 28)
    public static class Signers {}

    /** Package files are read with pread (DataSource.create's path for incremental files). */
    @Implements(value = IncrementalManager.class, isInAndroidSdk = false)
    public static class Reads {
        @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
    }
}
