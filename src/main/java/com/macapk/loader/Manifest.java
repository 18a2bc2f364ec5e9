package com.macapk.loader;

import com.torsania.tools.AppInstall;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// The facts of an APK's binary AndroidManifest.xml (AXML) that the tools read.
public final class Manifest {
    public String packageName;
    public int versionCode;
    // Text, or "@0x7f……" when the value is a resource reference; null when absent.
    public String versionNameRaw;
    public String applicationLabel;
    // application/@android:icon's resource id; 0 when there is none.
    public int applicationIcon;
    // Fully-qualified name of the activity a MAIN + LAUNCHER filter starts (an alias's target).
    public String launchableActivity;
    // Every <activity> and <activity-alias>, by fully-qualified name, in manifest order.
    public Map<String, ActivityEntry> activities = new LinkedHashMap<>();

    public static final class ActivityEntry {
        public String name;
        // An alias's target, fully qualified; null for an activity.
        public String targetActivity;
        // android:screenOrientation, -1 when not given.
        public int screenOrientation = -1;
    }

    // android:* attribute ids, for manifests whose attribute names were stripped.
    private static final Map<String, Integer> IDS = Map.of("label", 0x01010001, "icon", 0x01010002,
            "name", 0x01010003, "screenOrientation", 0x0101001e, "versionCode", 0x0101021b,
            "versionName", 0x0101021c, "targetActivity", 0x01010202);

    private Manifest() {}

    // The APK at `apk`, taken relative to `dir` when it is not absolute.
    public static Manifest parse(File dir, String apk) throws IOException {
        try (ZipFile zip = new ZipFile(dir.toPath().resolve(apk).toFile())) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) throw new IOException("no AndroidManifest.xml in " + apk);
            try (InputStream in = zip.getInputStream(entry)) {
                return new Manifest().read(in.readAllBytes());
            } catch (RuntimeException e) {
                throw new IOException("unreadable AndroidManifest.xml in " + apk, e);
            }
        }
    }

    private ByteBuffer b;
    private List<String> pool;
    private int[] resIds = new int[0];

    private Manifest read(byte[] xml) throws IOException {
        b = ByteBuffer.wrap(xml).order(ByteOrder.LITTLE_ENDIAN);
        Deque<String> open = new ArrayDeque<>();
        ActivityEntry activity = null;
        boolean main = false, launcher = false;
        for (int off = b.getShort(2) & 0xFFFF, size; off + 8 <= xml.length; off += size) {
            int type = b.getShort(off) & 0xFFFF;
            size = b.getInt(off + 4);
            if (size <= 0) break;
            if (type == 0x0001) {  // RES_STRING_POOL_TYPE
                pool = AppInstall.stringPool(b, off);
            } else if (type == 0x0180) {  // RES_XML_RESOURCE_MAP_TYPE: ids of the first names
                int header = b.getShort(off + 2) & 0xFFFF;
                resIds = new int[(size - header) / 4];
                for (int i = 0; i < resIds.length; i++) resIds[i] = b.getInt(off + header + i * 4);
            } else if (type == 0x0103) {  // RES_XML_END_ELEMENT_TYPE
                String tag = open.pop();
                if (tag.equals("intent-filter") && main && launcher && activity != null
                        && launchableActivity == null) {
                    launchableActivity = activity.targetActivity != null
                            ? activity.targetActivity : activity.name;
                }
                if (tag.equals("intent-filter")) main = launcher = false;
                if (tag.startsWith("activity")) activity = null;
            } else if (type == 0x0102 && pool != null) {  // RES_XML_START_ELEMENT_TYPE
                int ext = off + (b.getShort(off + 2) & 0xFFFF);
                String tag = pool.get(b.getInt(ext + 4));
                String parent = open.peek();
                open.push(tag);
                if (tag.equals("manifest")) {
                    packageName = (String) attr(ext, "package");
                    Object code = attr(ext, "versionCode");
                    if (code instanceof Integer) versionCode = (Integer) code;
                    versionNameRaw = text(attr(ext, "versionName"));
                } else if (tag.equals("application")) {
                    applicationLabel = text(attr(ext, "label"));
                    Object icon = attr(ext, "icon");
                    if (icon instanceof String && ((String) icon).startsWith("@0x"))
                        applicationIcon = (int) Long.parseLong(((String) icon).substring(3), 16);
                } else if ("application".equals(parent)
                        && (tag.equals("activity") || tag.equals("activity-alias"))) {
                    activity = new ActivityEntry();
                    activity.name = qualify((String) attr(ext, "name"));
                    if (tag.equals("activity-alias"))
                        activity.targetActivity = qualify((String) attr(ext, "targetActivity"));
                    if (attr(ext, "screenOrientation") instanceof Integer)
                        activity.screenOrientation = (Integer) attr(ext, "screenOrientation");
                    if (activity.name != null) activities.put(activity.name, activity);
                } else if ("intent-filter".equals(parent) && tag.equals("action")) {
                    main |= "android.intent.action.MAIN".equals(attr(ext, "name"));
                } else if ("intent-filter".equals(parent) && tag.equals("category")) {
                    launcher |= "android.intent.category.LAUNCHER".equals(attr(ext, "name"));
                }
            }
        }
        if (packageName == null) throw new IOException("no package name in the manifest");
        return this;
    }

    // The attribute's value by its typed value's type: a String for a string, "@0x%08x" for a
    // reference, an Integer for an integer or boolean; null when the element lacks it.
    private Object attr(int ext, String wanted) {
        int attrStart = b.getShort(ext + 8) & 0xFFFF;
        int attrSize = b.getShort(ext + 10) & 0xFFFF;
        int attrCount = b.getShort(ext + 12) & 0xFFFF;
        Integer wantedId = IDS.get(wanted);
        for (int i = 0; i < attrCount; i++) {
            int a = ext + attrStart + i * attrSize;
            int name = b.getInt(a + 4);
            boolean byName = name >= 0 && name < pool.size() && wanted.equals(pool.get(name));
            boolean byId = wantedId != null && name >= 0 && name < resIds.length
                    && resIds[name] == wantedId;
            if (!byName && !byId) continue;
            int dtype = b.get(a + 15) & 0xFF;
            int data = b.getInt(a + 16);
            if (dtype == 0x03) return data >= 0 && data < pool.size() ? pool.get(data) : null;
            if (dtype == 0x01) return String.format("@0x%08x", data);
            if (dtype >= 0x10 && dtype <= 0x1f) return data;  // TYPE_FIRST_INT..TYPE_LAST_INT
            return null;
        }
        return null;
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : null;
    }

    // ".Main" and "Main" belong to the package; "com.example.Main" stands as it is.
    private String qualify(String name) {
        if (name == null || packageName == null) return name;
        if (name.startsWith(".")) return packageName + name;
        return name.contains(".") ? name : packageName + "." + name;
    }
}
