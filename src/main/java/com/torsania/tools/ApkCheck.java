package com.torsania.tools;

import com.macapk.gms.GoogleGmsCertificate;
import com.macapk.loader.ApkVerification;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

// --verify-apk: reads an app's package name, checks its signature and whether Google signed it.
public final class ApkCheck {
    private ApkCheck() {}

    // Writes, for one APK:
    //   PACKAGE  - its package name, or nothing (and VERIFIED 0) if it is not an app
    //   VERIFIED - whether its signature held up
    //   REASON   - why it did not, when it did not
    //   SCHEME   - the signing scheme reported by the verification
    //   LINEAGE  - how many past signing certificates the signer lists (1 when it lists none)
    //   GOOGLE   - 1 when GoogleGmsCertificate recognises the signer as Google's
    // Exit 0 when the signature holds and it is Google's; 4 when it holds and is not;
    // 3 when it does not verify; 1 when the package cannot be read; 2 on wrong usage.
    public static int run(String[] args) {
        // The columns are always written in UTF-8, whatever the platform encoding is.
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        if (args.length != 1) {
            System.err.println(
                    "usage: torsania-runtime --verify-apk <app.apk|.apkm|.xapk|.apks>");
            return 2;
        }
        // The package name of a bundle comes from its base APK; the signature is
        // checked on the file as given.
        Path apk = Paths.get(args[0]);
        String pkg = null;
        try {
            // A directory or missing path leaves pkg null and ends in exit 1. For a bundle, the
            // check unpacks into a temporary directory beside the file.
            if (Files.isRegularFile(apk))
                pkg = AppInstall.packageOf(apk);
        } catch (Throwable t) {
            System.err.println("[verify] " + t);
        }
        out.println("PACKAGE\t" + (pkg != null ? pkg : ""));
        // In this case SCHEME and LINEAGE are never written. A reader must look fields up by name,
        // not by position.
        if (pkg == null) {
            out.println("VERIFIED\t0");
            out.println("REASON\tnot an Android app, or unreadable");
            out.println("GOOGLE\t0");
            return 1;
        }
        ApkVerification.Result r = ApkVerification.of(apk.toAbsolutePath().toString());
        boolean google = GoogleGmsCertificate.isGoogleSigner(r);
        out.println("VERIFIED\t" + (r.verified ? "1" : "0"));
        if (!r.verified) out.println("REASON\t" + oneLine(r.reason));
        out.println("SCHEME\t" + r.scheme);
        // A signer with no past certificates counts as a lineage of one.
        out.println("LINEAGE\t" + (r.past == null ? 1 : r.past.size()));
        out.println("GOOGLE\t" + (google ? "1" : "0"));
        System.err.println("[verify] " + apk + ": " + pkg
                + (r.verified ? " verified" : " NOT verified (" + r.reason + ")")
                + (google ? ", signed by Google" : ""));
        // A failed signature gives exit 3 whether or not the signer is Google's.
        if (!r.verified) return 3;
        return google ? 0 : 4;
    }

    // One line per field, tab-separated: a reason with a tab or a newline
    // in it would read as two fields and shift every one after it.
    private static String oneLine(String s) {
        if (s == null) return "";
        return s.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }
}
