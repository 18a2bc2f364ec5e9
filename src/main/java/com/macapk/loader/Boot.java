package com.macapk.loader;

import android.content.res.AssetManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// What the tools take out of an APK before it runs.
public final class Boot {
    private Boot() {}

    // Copies the app's launcher icon, the highest-density PNG or WebP among its configurations,
    // into `dir` as `name`, or as icon.png / icon.webp when `name` is null. An XML (adaptive) icon
    // is not rendered. Never throws: without an icon it writes nothing and logs one line.
    public static void extractIconOnly(String apk, String dir, String name) {
        try {
            int id = Manifest.parse(new File(""), apk).applicationIcon;
            String best = null;
            int bestRank = -1;
            if (id != 0) {
                AssetManager assets = new AssetManager(apk);
                for (AssetManager.Value v : assets.values(id)) {
                    if (v.type != 0x03) continue;
                    String path = assets.string(v.data);
                    if (!path.endsWith(".png") && !path.endsWith(".webp")) continue;
                    // 0 is the default density (mdpi); anydpi and nodpi images rank last.
                    int rank = v.density == 0 ? 160 : v.density >= 0xFFFE ? 0 : v.density;
                    if (rank > bestRank) { best = path; bestRank = rank; }
                }
            }
            if (best == null) {
                System.err.println("[boot] no PNG or WebP launcher icon in " + apk);
                return;
            }
            String ext = best.endsWith(".webp") ? "webp" : "png";
            try (ZipFile zip = new ZipFile(apk)) {
                ZipEntry entry = zip.getEntry(best);
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, Path.of(dir, name != null ? name : "icon." + ext),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (Throwable t) {
            System.err.println("[boot] no icon written for " + apk + ": " + t);
        }
    }
}
