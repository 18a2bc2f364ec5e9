/*
 * Starts AppInstall in a child JVM that has the test's own java binary and class path, then
 * compares the exit status and the files it leaves under a temporary root. installed lists the
 * regular files under data/app/DIR_NONCE/com.example.alpha-NAME_NONCE, relative to that directory
 * and sorted. The tests cover a single APK, a bundle, an .xapk, the --package mode, and inputs
 * that must be refused with status 1, 2 or 3 and no files written.
 */
package com.torsania.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// J1-J3 through AppInstall.main, in a JVM of its own as bin/torsania-install starts it.
class AppInstallTest {
    static final Path APKS = Path.of("src/test/resources/apks");
    @TempDir Path tmp;

    static int main(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin",
                "java").toString(), "-cp", System.getProperty("java.class.path"),
                AppInstall.class.getName()));
        cmd.addAll(List.of(args));
        // The child shares this process's standard streams, and waitFor returns its exit status,
        // which is the value the tests compare.
        return new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    // The installed files under the root, relative to the app's directory.
    List<String> installed(Path root) throws Exception {
        Path dir = root.resolve("data/app").resolve(AppInstall.DIR_NONCE)
                .resolve("com.example.alpha-" + AppInstall.NAME_NONCE);
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).map(f -> dir.relativize(f).toString())
                    .sorted().collect(Collectors.toList());
        }
    }

    @Test
    void installsAnApkWithTheFirstAbiThatHasLibraries() throws Exception {
        Path root = tmp.resolve("root"), record = tmp.resolve("record");
        assertEquals(0, main(APKS.resolve("alpha.apk").toString(), root.toString(),
                "x86,x86_64,arm64-v8a", record.toString()));
        // Given x86, x86_64 and arm64-v8a in that order, only x86_64's library is installed,
        // beside base.apk and the .installed marker.
        assertEquals(List.of(".installed", "base.apk", "lib/x86_64/libalpha.so"), installed(root));
        // The record file holds the path of base.apk.
        assertEquals("x86_64\n", Files.readString(Path.of(Files.readString(record))
                .resolveSibling("lib/x86_64/libalpha.so")));
    }

    @Test
    void installsBundles() throws Exception {
        Path root = tmp.resolve("root"), record = tmp.resolve("record");
        // bundletool's splits/: base-master becomes base.apk, and every APK's libraries land together.
        assertEquals(0, main(APKS.resolve("alpha.apks").toString(), root.toString(), "arm64-v8a",
                record.toString()));
        assertEquals(List.of(".installed", "base.apk", "lib/arm64/libalpha.so",
                "lib/arm64/libsplit.so", "split_config.arm64_v8a.apk"), installed(root));
        // An .xapk's manifest.json names its base, though the split is the larger APK.
        assertEquals(0, main(APKS.resolve("alpha.xapk").toString(), root.toString(), "x86_64",
                record.toString()));
        // Installing alpha.xapk into the same root leaves no lib/arm64 files from the bundle
        // installed before it, only lib/x86_64.
        assertEquals(List.of(".installed", "base.apk", "lib/x86_64/libalpha.so",
                "split_config.arm64_v8a.apk"), installed(root));
        // The base.apk named in the record file has the same size as alpha.apk.
        assertEquals(Files.size(APKS.resolve("alpha.apk")),
                Files.size(Path.of(Files.readString(record))));
    }

    @Test
    void writesThePackageName() throws Exception {
        Path out = tmp.resolve("out");
        assertEquals(0, main("--package", APKS.resolve("beta.apk").toString(), out.toString()));
        assertEquals("com.example.beta", Files.readString(out));
        assertEquals(0, main("--package", APKS.resolve("alpha.apks").toString(), out.toString()));
        assertEquals("com.example.alpha", Files.readString(out));
        assertEquals(3, main("--package", APKS.resolve("notapp.apk").toString(), out.toString()));
    }

    @Test
    void refusesWhatIsNoApp() throws Exception {
        Path root = tmp.resolve("root");
        for (String app : new String[] {"empty.xapk", "notapp.apk", "evil.apk"})
            assertEquals(3, main(APKS.resolve(app).toString(), root.toString(), "x86", tmp.resolve("r").toString()), app);
        assertEquals(1, main(APKS.resolve("notzip.apk").toString(), root.toString(), "x86", tmp.resolve("r").toString()));
        assertEquals(2, main(APKS.resolve("alpha.apk").toString(), root.toString()));
        // Nothing was installed, nothing was left staged, and "../evil" wrote nothing beside data/app.
        try (Stream<Path> files = Files.walk(root)) {
            // Files.walk also covers any staging directories left under root, so a single regular
            // file anywhere fails the test.
            assertFalse(files.anyMatch(Files::isRegularFile));
        }
    }
}
