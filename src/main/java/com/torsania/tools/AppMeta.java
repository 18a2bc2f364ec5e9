/*
 * Writes an app's icon, a four-line package.txt and label.txt into one directory. Signature
 * verification runs first, but its result is only logged. The icon is extracted next, and the
 * manifest is then parsed for package.txt. The label comes last and falls back step by step, so
 * label.txt is attempted even when manifest parsing throws.
 */
package com.torsania.tools;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.macapk.loader.ApkVerification;
import com.macapk.loader.Boot;
import com.macapk.loader.Manifest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// 为一个 APK 写出图标、package.txt（包名、版本号、版本名、启动方向）和 label.txt（应用名）。
public final class AppMeta {
    private AppMeta() {}

    // 签名不通过也照常写出，只在日志里报告一次。
    public static void write(String apk, String dir) {
        ApkVerification.Result sig = ApkVerification.of(apk);
        System.err.println("[win.apk] signature: " + (sig.verified
                ? "verified (scheme v" + sig.scheme + ")"
                : "does NOT verify (" + sig.reason + "); the app is installed, but it reports no"
                            + " signing certificate and is trusted as nothing"));

        Boot.extractIconOnly(apk, dir, null);

        String appName = null;
        String pkg = null;
        try {
            // Any failure from here on is caught below; it can leave package.txt unwritten and pkg
            // null, so the label then falls back to the APK's file name.
            Manifest manifest = Manifest.parse(new File(""), apk);
            pkg = manifest.packageName;
            String versionName = (manifest.versionNameRaw != null ? manifest.versionNameRaw : "")
                    .replace('\n', ' ');  // 每行一个字段
            Files.write(new File(dir, "package.txt").toPath(),
                    (pkg + "\n"
                            + manifest.versionCode + "\n"
                            + versionName + "\n"
                            + launchOrientation(manifest) + "\n").getBytes(StandardCharsets.UTF_8));
            // Runs after package.txt is written, so a resource lookup that throws still leaves
            // package.txt in place but loses the label.
            appName = resolve(manifest.applicationLabel, apk, pkg);
        } catch (Throwable e) {
            System.err.println("[win.apk] reading the app's name failed: " + e);
        }

        // 取不到应用名就用包名，再不行就用 APK 的文件名
        if (appName == null || appName.isEmpty()) appName = pkg;
        // Example: with no readable manifest and apk "/x/game.apk", the label becomes "game.apk".
        if (appName == null || appName.isEmpty()) appName = new File(apk).getName();
        try {
            Files.write(new File(dir, "label.txt").toPath(),
                    appName.trim().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("[win.apk] writing label.txt failed: " + e);
        }
    }

    // 启动 Activity 的 screenOrientation：先按名字查，查不到再按 name 或 targetActivity 找；都没有就是 -1
    static int launchOrientation(Manifest manifest) {
        if (manifest.launchableActivity == null || manifest.activities == null) return -1;
        // Looks up the activities map by key first; the scan below covers an entry whose map key
        // differs from the launchable name but whose name or targetActivity matches it.
        Manifest.ActivityEntry defining = manifest.activities.get(manifest.launchableActivity);
        if (defining == null) {
            for (Manifest.ActivityEntry entry : manifest.activities.values()) {
                if (manifest.launchableActivity.equals(entry.name)
                        || manifest.launchableActivity.equals(entry.targetActivity)) {
                    defining = entry;
                    break;
                }
            }
        }
        return defining != null ? defining.screenOrientation : -1;
    }

    // application/@label 是 "@..." 引用时，去 APK 的资源里取真正的名字
    static String resolve(String raw, String apk, String pkg) throws Exception {
        if (raw == null || !raw.startsWith("@")) return raw;
        AssetManager am = new AssetManager(apk);
        DisplayMetrics dm = new DisplayMetrics();
        dm.setToDefaults();
        Configuration cfg = Configuration.macapkPhoneDefaults();
        Resources res = new Resources(am, dm, cfg);
        Resources.macapkSetPackageName(pkg);
        // Example: "@string/app_name" gives type "string" and name "app_name"; "@app_name" has no
        // slash, so its type defaults to "string".
        String ref = raw.substring(1);
        int id;
        if (ref.startsWith("0x") || ref.startsWith("0X")) {
            id = (int) Long.parseLong(ref.substring(2), 16);  // 按 long 解析再截成 int，最高位为 1 的 id 也能转换
        } else {
            int slash = ref.indexOf('/');
            String type = slash >= 0 ? ref.substring(0, slash) : "string";
            String name = slash >= 0 ? ref.substring(slash + 1) : ref;
            // Uses the package set just above, so setting it before this lookup matters.
            id = res.getIdentifier(name, type, pkg);
        }
        // An id of 0 means the name was not found; returning null sends write() to its
        // package-name fallback.
        return id != 0 ? res.getString(id) : null;
    }
}
