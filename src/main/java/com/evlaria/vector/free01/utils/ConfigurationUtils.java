/*
 * Decides once per process whether the app's signing marks it as a development build, and caches
 * the answer in a static field. It reads the package's signatures and reports true if there are
 * none, if one has a fixed hash code, or if one parses as an X.509 certificate whose subject
 * equals DEBUG_DN. Otherwise, or when the package lookup fails, it reports false.
 */
package com.evlaria.vector.free01.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils {

    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Null until a first call has finished computing the answer; after that, calls return the
     * stored value without asking the package manager again.
     */
    private static Boolean _isDevelopmentBuild = null;

    public static boolean isDevelopmentBuild(Context context) {
        if (_isDevelopmentBuild != null) {
            // We already computed this value before, return the
            // cached value
            return _isDevelopmentBuild;
        }

        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;

            if (signatures == null || signatures.length == 0) {
                // No signature at all is treated as a debug build
                _isDevelopmentBuild = true;
                return _isDevelopmentBuild;
            }

            for (Signature sig : signatures) {
                // The hash test runs first; a signature that fails it still goes through the
                // certificate subject comparison below.
                if (sig.hashCode() == 348984625) {
                    // We have the debug certificate
                    _isDevelopmentBuild = true;
                    return _isDevelopmentBuild;
                }

                try {
                    CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    X509Certificate cert = (X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(sig.toByteArray()));
                    if (cert.getSubjectX500Principal().equals(DEBUG_DN)) {
                        _isDevelopmentBuild = true;
                        return _isDevelopmentBuild;
                    }

                } catch (CertificateException e) {
                    // A signature that cannot be parsed as a certificate is skipped, so it does
                    // not end the check for the remaining signatures.
                    continue;
                }
            }

            _isDevelopmentBuild = false;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is also cached as false, so later calls do not retry it.
            _isDevelopmentBuild = false;
        }

        return _isDevelopmentBuild;
    }
}
