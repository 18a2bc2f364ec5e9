package com.torsania.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.macapk.loader.Manifest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// J5 through AppMeta.write, as the runtime calls it.
class AppMetaTest {
    static final Locale LOCALE = Locale.getDefault();
    @TempDir Path tmp;
    Path dir;

    @AfterEach
    void restoreLocale() {
        Locale.setDefault(LOCALE);
    }

    static String apk(String name) {
        return AppInstallTest.APKS.resolve(name).toString();
    }

    String write(String apk, Locale locale) throws Exception {
        Locale.setDefault(locale);
        dir = Files.createDirectories(tmp.resolve(apk + "-" + locale));
        AppMeta.write(apk(apk), dir.toString());
        return Files.readString(dir.resolve("label.txt"));
    }

    @Test
    void writesIconPackageAndLabel() throws Exception {
        assertEquals("Alpha", write("alpha.apk", Locale.US));
        assertEquals("com.example.alpha\n7\n1.2\n0\n", Files.readString(dir.resolve("package.txt")));
        // The xhdpi icon, not the mdpi one, byte for byte.
        try (ZipFile zip = new ZipFile(apk("alpha.apk"))) {
            assertArrayEquals(zip.getInputStream(zip.getEntry("res/drawable-xhdpi-v4/icon.png"))
                    .readAllBytes(), Files.readAllBytes(dir.resolve("icon.png")));
        }
    }

    @Test
    void labelFollowsTheLocaleAndFallsBack() throws Exception {
        assertEquals("Alphé", write("alpha.apk", Locale.FRANCE));
        // An id that the table lacks gives the package name; an XML icon writes no icon.
        assertEquals("com.example.beta", write("beta.apk", Locale.US));
        assertFalse(Files.exists(dir.resolve("icon.png")));
        assertEquals("com.example.beta\n12\n2.0-beta\n1\n", Files.readString(dir.resolve("package.txt")));
        // A plain-text label, in an APK without resources.
        assertEquals("Gamma Plain", write("gamma.apk", Locale.US));
        assertEquals("notzip.apk", write("notzip.apk", Locale.US));
    }

    @Test
    void launchOrientation() throws Exception {
        // A launcher without an orientation, and no launcher at all. beta's package.txt above
        // covers a launcher alias.
        assertEquals(-1, AppMeta.launchOrientation(Manifest.parse(new File(""), apk("gamma.apk"))));
        assertEquals(-1, AppMeta.launchOrientation(Manifest.parse(new File(""), apk("split.apk"))));
    }
}
