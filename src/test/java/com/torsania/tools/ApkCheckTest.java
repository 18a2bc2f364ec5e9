/*
 * Runs ApkCheck.run in this JVM and reads what it prints to standard output as one tab-separated
 * name and value per line, collecting the values into a map by name. The exit status lands in the
 * field exit, which each test checks after its call to check. The tests compare the fields and
 * status for a verified APK, one with a lineage, one with a broken signature, a file that is no
 * zip, and a call with no arguments.
 */
package com.torsania.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

// J4 through ApkCheck.run, as bin/torsania-runtime --verify-apk starts it.
class ApkCheckTest {
    int exit;

    // The fields ApkCheck writes, by name.
    Map<String, String> check(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // The finally restores System.out even when run throws, so later tests still print
        // normally.
        try {
            exit = ApkCheck.run(args);
        } finally {
            System.setOut(old);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) {
            if (line.isEmpty()) continue;
            // The limit -1 keeps an empty value, so "PACKAGE\t" splits into "PACKAGE" and "",
            // which the notzip case reads as an empty package name; any line without exactly one
            // tab fails the test.
            String[] kv = line.split("\t", -1);
            assertEquals(2, kv.length, line);
            fields.put(kv[0], kv[1]);
        }
        return fields;
    }

    static String apk(String name) {
        return AppInstallTest.APKS.resolve(name).toString();
    }

    @Test
    void verifiesAnApkSignedWithV2AndV3() {
        assertEquals(Map.of("PACKAGE", "com.example.alpha", "VERIFIED", "1", "SCHEME", "3",
                "LINEAGE", "1", "GOOGLE", "0"), check(apk("alpha.apk")));
        assertEquals(4, exit);
    }

    @Test
    void reportsLineageAndBrokenSignatures() {
        assertEquals("2", check(apk("rotated.apk")).get("LINEAGE"));
        assertEquals(4, exit);

        Map<String, String> broken = check(apk("broken.apk"));
        assertEquals("0", broken.get("VERIFIED"));
        assertTrue(broken.get("REASON").contains("digest mismatch"), broken.get("REASON"));
        assertEquals(3, exit);
    }

    @Test
    void refusesWhatIsNoAppAndWrongUsage() {
        Map<String, String> text = check(apk("notzip.apk"));
        assertEquals("", text.get("PACKAGE"));
        assertEquals("0", text.get("VERIFIED"));
        assertEquals(1, exit);
        // With no arguments, ApkCheck prints nothing at all.
        assertEquals(Map.of(), check());
        assertEquals(2, exit);
    }
}
