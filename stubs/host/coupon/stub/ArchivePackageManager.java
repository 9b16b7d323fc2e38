package coupon.stub;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The TV box's package manager, for the part that Robolectric lacks: it reads an archive's signer
 * certificates, at the moment the app asks, from the file itself (java.util.jar verifies them).
 * The package name and version come from Robolectric's own parse.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchivePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, 0);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
            info.signatures = signers(archiveFilePath);
        }
        return info;
    }

    /** The certificates that signed every entry of the archive, or null when it is unsigned. */
    static Signature[] signers(String path) {
        Set<Signature> signers = null;
        byte[] buf = new byte[8192];
        try (JarFile jar = new JarFile(path, true)) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buf) != -1) {
                        // reading the whole entry makes JarFile check its digest
                    }
                }
                Certificate[] certs = entry.getCertificates();
                if (certs == null) {
                    return null;
                }
                Set<Signature> these = new LinkedHashSet<>();
                for (Certificate cert : certs) {
                    these.add(new Signature(cert.getEncoded()));
                }
                if (signers == null) {
                    signers = these;
                } else if (!signers.equals(these)) {
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return signers == null ? null : signers.toArray(new Signature[0]);
    }
}
