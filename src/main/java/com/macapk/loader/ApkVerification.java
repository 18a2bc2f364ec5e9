package com.macapk.loader;

import com.android.apksig.ApkVerifier;
import com.android.apksig.SigningCertificateLineage;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

// The signature check of one APK, handed to apksig.
public final class ApkVerification {
    private ApkVerification() {}

    public static final class Result {
        public boolean verified;
        // Why the signature does not hold; null when it does.
        public String reason;
        // The highest scheme that verified (v3.1 counts as 3); 0 when none did.
        public int scheme;
        // The signer's v3 signing-certificate lineage, oldest first; null when it lists none.
        public List<X509Certificate> past;
        // The signer's certificate, read even when the signature does not hold; null when the
        // APK names none.
        public X509Certificate signer;
    }

    // Never throws: both callers call it outside any try, so a file that cannot be read is a
    // signature that does not verify.
    public static Result of(String apk) {
        Result r = new Result();
        try {
            ApkVerifier.Result v = new ApkVerifier.Builder(new File(apk)).build().verify();
            r.verified = v.isVerified();
            r.scheme = v.isVerifiedUsingV3Scheme() || v.isVerifiedUsingV31Scheme() ? 3
                    : v.isVerifiedUsingV2Scheme() ? 2 : v.isVerifiedUsingV1Scheme() ? 1 : 0;
            if (!r.verified) {
                r.reason = v.getAllErrors().stream().map(Object::toString)
                        .collect(Collectors.joining("; "));
                if (r.reason.isEmpty()) r.reason = "no signature verified";
            }
            SigningCertificateLineage lineage = v.getSigningCertificateLineage();
            if (lineage != null) r.past = lineage.getCertificatesInLineage();
            r.signer = signer(v);
        } catch (Exception e) {
            r.verified = false;
            r.reason = e.toString();
        }
        return r;
    }

    // apksig lists signer certificates only for a signature that holds; otherwise the
    // certificate comes from the highest scheme's signer that names one.
    private static X509Certificate signer(ApkVerifier.Result v) {
        if (!v.getSignerCertificates().isEmpty()) return v.getSignerCertificates().get(0);
        List<X509Certificate> named = new ArrayList<>();
        v.getV31SchemeSigners().forEach(s -> named.add(s.getCertificate()));
        v.getV3SchemeSigners().forEach(s -> named.add(s.getCertificate()));
        v.getV2SchemeSigners().forEach(s -> named.add(s.getCertificate()));
        v.getV1SchemeSigners().forEach(s -> named.add(s.getCertificate()));
        return named.stream().filter(c -> c != null).findFirst().orElse(null);
    }
}
