package com.macapk.gms;

import com.macapk.loader.ApkVerification;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

// Recognises Google's GMS signing certificate by its public SHA-1 fingerprint.
public final class GoogleGmsCertificate {
    private static final String SHA1 = "38918a453d07199354f8b19af05ec6562ced5788";

    private GoogleGmsCertificate() {}

    // True when the signer's certificate, or one in its lineage, is Google's. The certificate
    // is read whether or not the signature verified: the caller decides what a broken one means.
    public static boolean isGoogleSigner(ApkVerification.Result result) {
        List<X509Certificate> certs = new ArrayList<>();
        if (result.signer != null) certs.add(result.signer);
        if (result.past != null) certs.addAll(result.past);
        try {
            for (X509Certificate c : certs) {
                byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(c.getEncoded());
                if (SHA1.equals(HexFormat.of().formatHex(sha1))) return true;
            }
        } catch (Exception e) {
            System.err.println("[gms] " + e);
        }
        return false;
    }
}
