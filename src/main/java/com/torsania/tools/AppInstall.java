package com.torsania.tools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// torsania-install: lays one Android app out under <android root>/data/app/<dir>/<package>-<name>/
// - a bare .apk linked (or copied) in as base.apk, a bundle's APKs unpacked as base.apk and
// split_*.apk - copies its native libraries to lib/<isa>/ and writes the path of base.apk
// to a record file.
//
//   torsania-install <app> <android root> <abi>[,<abi>...] <record file>
//   torsania-install --package <app> <out file>
//
// Which APK of a bundle becomes base.apk is decided by the bundle's entry names
// ("system/", "splits/", "standalones/", "instant/", "archive/", universal.apk);
// when nothing says otherwise, the largest APK is taken.
public final class AppInstall {
    // Fixed directory and name suffixes of the install directory.
    static final String DIR_NONCE = "~~m4c4pk0Zx9AbC1dEfGhIjw==";
    static final String NAME_NONCE = "Qm4c4pk0Zx9AbC1dEfGh8Q==";

    private AppInstall() {}

    public static void main(String[] args) {
        // Only an exact three-argument --package call lands here. Any other argument count falls
        // through to the usage check below.
        if (args.length == 3 && args[0].equals("--package")) {
            try {
                String pkg = packageOf(Paths.get(args[1]));
                if (pkg == null) {
                    System.err.println("[install] no package name in " + args[1]);
                    System.exit(3);
                }
                Files.writeString(Paths.get(args[2]), pkg, StandardCharsets.UTF_8);
                System.exit(0);
            } catch (IOException e) {
                System.err.println("[install] " + e);
                System.exit(1);
            }
        }
        if (args.length != 4) {
            System.err.println("usage: AppInstall <app> <android root> <abi>[,<abi>...] <record file>");
            System.exit(2);
        }
        try {
            System.exit(install(Paths.get(args[0]), Paths.get(args[1]), args[2], Paths.get(args[3])));
        } catch (IOException e) {
            System.err.println("[install] " + e);
            System.exit(1);
        }
    }

    static int install(Path app, Path androidRoot, String abis, Path recordOut) throws IOException {
        // The staging directory is fixed for each android root, so two installs into the same root
        // at once would share it. Anything left there is removed first.
        Path tmp = androidRoot.resolve(".installing");
        deleteTree(tmp);
        Files.createDirectories(tmp);
        try {
            List<Path> apks = new ArrayList<>();
            // The extension match ignores case. Anything other than .apk is opened as a zip
            // bundle.
            if (app.getFileName().toString().toLowerCase().endsWith(".apk")) {
                Path base = tmp.resolve("base.apk");
                link(app, base);
                apks.add(base);
            } else if (!unpackBundle(app, tmp, apks)) {
                return 3;
            }
            // apks.get(0) is always base.apk: select puts it first, and its name always passes the
            // path check in unpackBundle.
            String pkg = packageName(apks.get(0));
            if (pkg == null) { System.err.println("[install] no package name in " + app); return 3; }

            // A move will not replace a non-empty directory: delete the old install
            // (a reinstall) before the move.
            Path appsDir = androidRoot.resolve("data").resolve("app").resolve(DIR_NONCE);
            Path dir = appsDir.resolve(pkg + "-" + NAME_NONCE);
            // Rejects package names that would land anywhere but directly under appsDir. For
            // example, "a/b" gives parent appsDir/a, and "../x" gives data/app.
            if (!appsDir.normalize().equals(dir.normalize().getParent())) {
                System.err.println("[install] invalid package name in " + app + ": " + pkg);
                return 3;
            }
            Files.createDirectories(dir.getParent());
            deleteTree(dir);
            Files.move(tmp, dir);
            // Cleared so the finally block does not delete the directory that was just installed.
            tmp = null;

            // The first ABI of the list that any APK carries libraries for; the first one
            // when none does.
            String[] abiList = abis.split(",");
            String abi = abiList[0];
            pick:
            for (String candidate : abiList) {
                for (Path apk : apks) {
                    // The paths in apks still point into the moved staging directory. Only their
                    // file names are reused against dir.
                    if (hasLibs(dir.resolve(apk.getFileName()), candidate)) { abi = candidate; break pick; }
                }
            }

            int libs = 0;
            // The directory uses the ISA name, not the ABI: arm64-v8a gives lib/arm64.
            Path libDir = dir.resolve("lib").resolve(isaOf(abi));
            // apks is in base-first order. A library with the same name in a later APK replaces
            // the earlier one.
            for (Path apk : apks) {
                // Every APK's native libraries land together in one directory.
                libs += extractLibs(dir.resolve(apk.getFileName()), abi, libDir);
            }

            // Stamp: number of APKs, size and modification time of the installed file.
            Files.writeString(dir.resolve(".installed"),
                    apks.size() + " " + Files.size(app) + ":"
                    + Files.getLastModifiedTime(app).toMillis() + "\n");

            // The record file holds the path of base.apk.
            Files.writeString(recordOut, dir.resolve("base.apk").toString(), StandardCharsets.UTF_8);
            System.err.println("[install] " + pkg + ": " + apks.size() + " APK(s), " + libs
                               + " " + abi + " libraries -> " + dir);
            return 0;
        } finally {
            // Runs on every early return and exception, so a failed install leaves no staging
            // directory behind.
            if (tmp != null) deleteTree(tmp);
        }
    }

    static void link(Path src, Path dst) throws IOException {
        try {
            // A hard link needs both paths on one file store. A copy is the fallback for any
            // failure or a file system without links.
            Files.createLink(dst, src.toAbsolutePath());
        } catch (IOException | UnsupportedOperationException e) {
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static boolean unpackBundle(Path bundle, Path dir, List<Path> apks) throws IOException {
        // Returns false only when the zip holds no .apk entry. Read errors propagate as
        // IOException.
        try (ZipFile zip = new ZipFile(bundle.toFile())) {
            List<ZipEntry> entries = new ArrayList<>();
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (!entry.isDirectory() && entry.getName().endsWith(".apk")) entries.add(entry);
            }
            if (entries.isEmpty()) { System.err.println("[install] no APK inside " + bundle); return false; }

            Map<ZipEntry, String> names = select(entries, xapkBase(zip), packageGuess(bundle));
            for (Map.Entry<ZipEntry, String> e : names.entrySet()) {
                Path out = dir.resolve(e.getValue());
                // Target names come from entry names, so a name that resolves anywhere but
                // directly inside dir is skipped, not written.
                if (!dir.normalize().equals(out.normalize().getParent())) {
                    System.err.println("[install] skipping " + e.getKey().getName());
                    continue;
                }
                try (InputStream in = zip.getInputStream(e.getKey())) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
                apks.add(out);
                System.err.println("[install] " + e.getKey().getName() + " -> " + e.getValue());
            }
        }
        return true;
    }

    /**
     * Matches a .so at any depth under lib/<abi>/.
     */
    static boolean hasLibs(Path apk, String abi) throws IOException {
        String prefix = "lib/" + abi + "/";
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements(); ) {
                String name = it.nextElement().getName();
                if (name.startsWith(prefix) && name.endsWith(".so")) return true;
            }
        }
        return false;
    }

    static int extractLibs(Path apk, String abi, Path libDir) throws IOException {
        int count = 0;
        String prefix = "lib/" + abi + "/";
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            for (Enumeration<? extends ZipEntry> it = zip.entries(); it.hasMoreElements(); ) {
                ZipEntry entry = it.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(prefix) || !name.endsWith(".so")) continue;
                String rel = name.substring(prefix.length());
                if (rel.contains("/") || rel.contains("\\")) continue;  // only files directly under lib/<abi>/
                Files.createDirectories(libDir);
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, libDir.resolve(rel), StandardCopyOption.REPLACE_EXISTING);
                }
                count++;
            }
        }
        return count;
    }

    static String isaOf(String abi) {
        // Other ABIs, such as x86_64, keep their own name.
        switch (abi) {  // /lib/<isa> in a real /data/app directory
            case "arm64-v8a": return "arm64";
            case "armeabi-v7a": case "armeabi": return "arm";
            default: return abi;
        }
    }

    // Package name of the app inside any accepted format: an .apk answers itself, an
    // .apkm/.xapk/.apks through its base APK.
    static String packageOf(Path app) throws IOException {
        if (app.getFileName().toString().toLowerCase().endsWith(".apk")) return packageName(app);
        // Created beside the bundle, so that directory must be writable. Every APK is unpacked
        // even though only the base is read.
        Path tmp = Files.createTempDirectory(app.toAbsolutePath().getParent(), ".package-");
        try {
            List<Path> apks = new ArrayList<>();
            return unpackBundle(app, tmp, apks) && !apks.isEmpty() ? packageName(apks.get(0)) : null;
        } finally {
            deleteTree(tmp);
        }
    }

    static String packageName(Path apk) throws IOException {
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            // A zip without a manifest, i.e. not an APK, gives null.
            ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
            if (manifest == null) return null;
            try (InputStream in = zip.getInputStream(manifest)) {
                return rootAttribute(in.readAllBytes(), "package");
            }
        }
    }

    // The value of attribute `wanted` on the first start element (the root) of a
    // binary XML file (AXML).
    static String rootAttribute(byte[] xml, String wanted) {
        // Reads use absolute offsets. A truncated file throws IndexOutOfBoundsException instead of
        // returning null.
        ByteBuffer b = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        List<String> pool = null;
        // The file header's own headerSize, usually 8, is where its first child chunk starts.
        int off = b.getShort(2) & 0xFFFF;  // header chunk: type, headerSize, size
        while (off + 8 <= xml.length) {
            int type = b.getShort(off) & 0xFFFF;
            int headerSize = b.getShort(off + 2) & 0xFFFF;
            int size = b.getInt(off + 4);
            // Without this, a zero size would loop forever on the same chunk.
            if (size <= 0) return null;
            // A start element seen before any string pool is skipped, since its names cannot be
            // resolved.
            if (type == 0x0001) {  // RES_STRING_POOL_TYPE
                pool = stringPool(b, off);
            } else if (type == 0x0102 && pool != null) {  // RES_XML_START_ELEMENT_TYPE
                // The attribute extension is ns(4), name(4), attributeStart(2), attributeSize(2),
                // attributeCount(2), with attributeStart relative to ext.
                int ext = off + headerSize;
                int attrStart = b.getShort(ext + 8) & 0xFFFF;  // after ns(4)+name(4)
                int attrSize = b.getShort(ext + 10) & 0xFFFF;
                int attrCount = b.getShort(ext + 12) & 0xFFFF;
                for (int i = 0; i < attrCount; i++) {
                    // Each attribute is ns(4), name(4), rawValue(4), then a typed value: size(2),
                    // res0(1), dataType(1), data(4). That puts dataType at +15 and data at +16.
                    int a = ext + attrStart + i * attrSize;
                    int name = b.getInt(a + 4);  // after ns(4)
                    if (name < 0 || name >= pool.size() || !wanted.equals(pool.get(name))) continue;
                    // rawValue is -1 when absent, which falls through to the typed value.
                    int raw = b.getInt(a + 8);  // rawValue, a string index when present
                    if (raw >= 0 && raw < pool.size()) return pool.get(raw);
                    int dtype = b.get(a + 15) & 0xFF;  // typed value: type byte
                    int data = b.getInt(a + 16);
                    // Only type 0x03 (a string) is accepted. A reference or any other type gives
                    // null.
                    return dtype == 0x03 && data >= 0 && data < pool.size() ? pool.get(data) : null;
                }
                // Only the root element is examined. A root without the attribute gives null.
                return null;
            }
            off += size;
        }
        return null;
    }

    // RES_STRING_POOL_TYPE -> its strings (binary XML and resources.arsc index into it).
    public static List<String> stringPool(ByteBuffer b, int off) {
        int headerSize = b.getShort(off + 2) & 0xFFFF;
        int count = b.getInt(off + 8);
        boolean utf8 = (b.getInt(off + 16) & (1 << 8)) != 0;  // flags: UTF8_FLAG
        // stringsStart is relative to the chunk start, and the offset table follows the chunk
        // header.
        int stringsStart = off + b.getInt(off + 20);
        List<String> pool = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int strOff = stringsStart + b.getInt(off + headerSize + i * 4);
            if (utf8) {  // [utf16len][u8len] then UTF-8 bytes
                // A UTF-8 length takes one byte, or two when the high bit is set. For example,
                // 0x81 0x2C gives (0x01 << 8) | 0x2C = 300 bytes.
                strOff += (b.get(strOff) & 0x80) != 0 ? 2 : 1;  // skip the UTF-16 length
                int len = b.get(strOff) & 0xFF;
                if ((len & 0x80) != 0) {
                    len = (len & 0x7F) << 8 | (b.get(strOff + 1) & 0xFF);
                    strOff += 2;
                } else strOff += 1;
                // b wraps xml, so b.array() is that array and strOff is an absolute index into it.
                pool.add(new String(b.array(), strOff, len, StandardCharsets.UTF_8));
            } else {  // [u16 utf16len] then UTF-16 code units
                int len = b.getShort(strOff) & 0xFFFF;
                if ((len & 0x8000) != 0) {
                    // For example, 0x8001 0x0000 gives 1 << 16 = 65536 code units, which is twice
                    // as many bytes.
                    len = (len & 0x7FFF) << 16 | (b.getShort(strOff + 2) & 0xFFFF);
                    strOff += 4;
                } else strOff += 2;
                pool.add(new String(b.array(), strOff, len * 2, StandardCharsets.UTF_16LE));
            }
        }
        return pool;
    }

    // Maps the bundle's APKs to their installed file names, base.apk first.
    static Map<ZipEntry, String> select(List<ZipEntry> entries, String xapkBase, String guess) {
        Map<ZipEntry, String> map = new LinkedHashMap<>();  // Bundletool bundle layout, by root prefix
        List<ZipEntry> split = new ArrayList<>();
        split.addAll(under(entries, "system/"));
        split.addAll(under(entries, "splits/"));
        split.addAll(under(entries, "asset-slices/"));
        // asset-slices/ entries are only installed when a splits/ or system/ entry is present.
        // Entries under any other folder are dropped in this branch.
        if (!under(entries, "splits/").isEmpty() || !under(entries, "system/").isEmpty()) {
            split.sort(Comparator.comparingInt(AppInstall::bundletoolRank)
                                 .thenComparing(ZipEntry::getName));
            // For example, splits/base-master.apk, splits/base-arm64_v8a.apk and
            // splits/feature-master.apk give base.apk, split_config.arm64_v8a.apk and
            // split_feature.apk.
            map.put(split.get(0), "base.apk");
            for (ZipEntry e : split.subList(1, split.size())) {
                map.put(e, bundletoolSplitFile(baseName(e)));
            }
            return map;
        }

        for (ZipEntry e : entries) {
            // Only a universal.apk at the zip root counts, and it is installed alone.
            if (e.getName().equals("universal.apk")) { map.put(e, "base.apk"); return map; }
        }
        List<ZipEntry> standalones = under(entries, "standalones/");
        if (standalones.isEmpty()) standalones = under(entries, "instant/");
        if (standalones.isEmpty()) standalones = under(entries, "archive/");
        // Only the largest APK of the first non-empty folder is installed, checked in the order
        // standalones/, instant/, archive/.
        if (!standalones.isEmpty()) { map.put(largest(standalones), "base.apk"); return map; }
        // [1] as named in the bundle's manifest.json -> [2] base.apk -> [3] <package guess>.apk
        // -> [4] the biggest APK.
        ZipEntry base = null;
        if (xapkBase != null) base = named(entries, xapkBase);
        if (base == null) base = named(entries, "base.apk");
        if (base == null && guess != null) base = named(entries, guess + ".apk");
        if (base == null) base = largest(entries);
        map.put(base, "base.apk");
        List<ZipEntry> others = new ArrayList<>(entries);
        others.remove(base);
        others.sort(Comparator.comparing(ZipEntry::getName));
        // For example, config.arm64_v8a.apk gives split_config.arm64_v8a.apk, and split_x.apk
        // stays unchanged.
        for (ZipEntry e : others) map.put(e, rootSplitFile(baseName(e)));
        return map;
    }

    // Order of a Bundletool bundle: system/ first, then base-master.apk,
    // the other base-* splits, and the rest after.
    static int bundletoolRank(ZipEntry e) {
        if (e.getName().startsWith("system/")) return 0;
        String base = baseName(e);
        if (base.equals("base-master.apk")) return 1;
        if (base.startsWith("base-")) return 2;
        return 3;
    }

    // Bundletool names <module>-<config>.apk become split_config.<config>.apk for the base
    // module, split_<module>.apk for a module's master and split_<module>.config.<config>.apk
    // otherwise; a name without a dash becomes split_<name>.apk.
    static String bundletoolSplitFile(String entry) {
        // The name is split at its first dash only, so my-feature-master.apk gives
        // split_my.config.feature-master.apk.
        String n = entry.substring(0, entry.length() - 4);  // strip ".apk"
        int d = n.indexOf('-');
        if (d < 0) return "split_" + n + ".apk";
        String base = n.substring(0, d), split = n.substring(d + 1);
        if (base.equals("base")) return "split_config." + split + ".apk";
        return split.equals("master") ? "split_" + base + ".apk"
                                      : "split_" + base + ".config." + split + ".apk";
    }

    static String rootSplitFile(String name) {
        return name.startsWith("split_") ? name : "split_" + name;
    }

    // An .xapk's manifest.json names the base APK in the object with "id":"base",
    // under its "file" key.
    static String xapkBase(ZipFile zip) throws IOException {
        ZipEntry entry = zip.getEntry("manifest.json");
        if (entry == null) return null;
        String json;
        try (InputStream in = zip.getInputStream(entry)) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Only brace pairs with no brace inside are examined, so the base object must hold no
        // nested object.
        Matcher objects = Pattern.compile("\\{[^{}]*\\}").matcher(json);
        while (objects.find()) {
            String entryJson = objects.group();
            if (!entryJson.matches("(?s).*\"id\"\\s*:\\s*\"base\".*")) continue;
            Matcher file = Pattern.compile("\"file\"\\s*:\\s*\"([^\"]+)\"").matcher(entryJson);
            if (file.find()) return file.group(1);
        }
        return null;
    }

    // The file name before its extension and before the first underscore.
    static String packageGuess(Path bundle) {
        // For example, com.example.app_2.1.xapk gives com.example.app. A leading dot or underscore
        // is kept.
        String n = bundle.getFileName().toString();
        int dot = n.lastIndexOf('.');
        if (dot > 0) n = n.substring(0, dot);
        int us = n.indexOf('_');
        return us > 0 ? n.substring(0, us) : n;
    }

    static List<ZipEntry> under(List<ZipEntry> entries, String prefix) {
        List<ZipEntry> out = new ArrayList<>();
        for (ZipEntry e : entries) if (e.getName().startsWith(prefix)) out.add(e);
        return out;
    }

    static ZipEntry named(List<ZipEntry> entries, String name) {
        for (ZipEntry e : entries) if (e.getName().equals(name)) return e;
        return null;
    }

    static ZipEntry largest(List<ZipEntry> entries) {
        ZipEntry best = entries.get(0);
        // Ties keep the first entry. The list must not be empty.
        for (ZipEntry e : entries) if (e.getSize() > best.getSize()) best = e;
        return best;
    }

    static String baseName(ZipEntry e) {
        String n = e.getName();
        // A name without '/' is returned whole.
        return n.substring(n.lastIndexOf('/') + 1);
    }

    static void deleteTree(Path dir) throws IOException {
        // Links are not followed, so a symlink is deleted as a link and its target is left as it
        // is. A missing path is a no-op.
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
        if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
                for (Path child : children) deleteTree(child);
            }
        }
        Files.delete(dir);
    }
}
