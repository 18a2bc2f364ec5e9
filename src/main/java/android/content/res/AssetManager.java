package android.content.res;

import com.torsania.tools.AppInstall;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// An APK's resource table (resources.arsc): its packages, their types and keys, and every
// configuration's value of each entry.
public final class AssetManager {
    // One entry's value in one configuration.
    public static final class Value {
        // Two-letter language and region of the configuration; "" for any.
        public String language, region;
        // The configuration's density in dpi; 0 for any.
        public int density;
        // The Res_value's type (0x01 reference, 0x03 string, …) and data.
        public int type, data;
        String key;
    }

    static final class Package {
        int id;
        String name;
        List<String> types = new ArrayList<>(), keys = new ArrayList<>();
        int typeIdOffset;
        // Values by type id - 1, each in table order.
        List<List<Value>> values = new ArrayList<>();
        List<List<Integer>> entries = new ArrayList<>();
    }

    final List<Package> packages = new ArrayList<>();
    private List<String> strings = new ArrayList<>();

    public AssetManager(String apk) throws IOException {
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry arsc = zip.getEntry("resources.arsc");
            if (arsc == null) throw new IOException("no resources.arsc in " + apk);
            try (InputStream in = zip.getInputStream(arsc)) {
                read(ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN));
            }
        }
    }

    // The table's global string pool, where string values point.
    public String string(int index) {
        return strings.get(index);
    }

    // Every configuration's value of resource `id`, in table order; empty when the table lacks it.
    public List<Value> values(int id) {
        List<Value> out = new ArrayList<>();
        for (Package p : packages) {
            int type = (id >> 16 & 0xFF) - 1 - p.typeIdOffset, entry = id & 0xFFFF;
            if (p.id != (id >>> 24) || type < 0 || type >= p.values.size()) continue;
            List<Value> vs = p.values.get(type);
            for (int i = 0; i < vs.size(); i++)
                if (p.entries.get(type).get(i) == entry) out.add(vs.get(i));
        }
        return out;
    }

    private void read(ByteBuffer b) {
        int end = b.getInt(4);
        for (int off = b.getShort(2) & 0xFFFF, size; off + 8 <= end; off += size) {
            int type = b.getShort(off) & 0xFFFF;
            size = b.getInt(off + 4);
            if (size <= 0) break;
            if (type == 0x0001) strings = AppInstall.stringPool(b, off);  // RES_STRING_POOL_TYPE
            else if (type == 0x0200) readPackage(b, off, size);  // RES_TABLE_PACKAGE_TYPE
        }
    }

    private void readPackage(ByteBuffer b, int start, int total) {
        Package p = new Package();
        p.id = b.getInt(start + 8);
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < 128 && b.getChar(start + 12 + 2 * i) != 0; i++)
            name.append(b.getChar(start + 12 + 2 * i));
        p.name = name.toString();
        int headerSize = b.getShort(start + 2) & 0xFFFF;
        p.types = AppInstall.stringPool(b, start + b.getInt(start + 268));
        p.keys = AppInstall.stringPool(b, start + b.getInt(start + 276));
        p.typeIdOffset = headerSize >= 288 ? b.getInt(start + 284) : 0;
        for (int i = 0; i < p.types.size(); i++) {
            p.values.add(new ArrayList<>());
            p.entries.add(new ArrayList<>());
        }
        for (int off = start + headerSize, size; off + 8 <= start + total; off += size) {
            size = b.getInt(off + 4);
            if (size <= 0) break;
            if ((b.getShort(off) & 0xFFFF) == 0x0201) readType(b, off, p);  // RES_TABLE_TYPE_TYPE
        }
        packages.add(p);
    }

    // One configuration of one type: its entries' offsets, then the entries.
    private void readType(ByteBuffer b, int off, Package p) {
        int type = (b.get(off + 8) & 0xFF) - 1 - p.typeIdOffset;
        int flags = b.get(off + 9) & 0xFF;
        int count = b.getInt(off + 12);
        int entriesStart = off + b.getInt(off + 16);
        int config = off + 20;
        int offsets = off + (b.getShort(off + 2) & 0xFFFF);
        if (type < 0 || type >= p.values.size()) return;
        for (int i = 0; i < count; i++) {
            int index, at;
            if ((flags & 0x01) != 0) {  // FLAG_SPARSE: u16 entry index, u16 offset / 4
                index = b.getShort(offsets + 4 * i) & 0xFFFF;
                at = (b.getShort(offsets + 4 * i + 2) & 0xFFFF) * 4;
            } else if ((flags & 0x02) != 0) {  // FLAG_OFFSET16: u16 offset / 4, 0xFFFF for none
                index = i;
                at = b.getShort(offsets + 2 * i) & 0xFFFF;
                at = at == 0xFFFF ? -1 : at * 4;
            } else {
                index = i;
                at = b.getInt(offsets + 4 * i);
            }
            if (at == -1) continue;  // NO_ENTRY
            int e = entriesStart + at;
            int entryFlags = b.getShort(e + 2) & 0xFFFF;
            Value v = new Value();
            if ((entryFlags & 0x0008) != 0) {  // FLAG_COMPACT: key in size, type in flags' high byte
                v.key = p.keys.get(b.getShort(e) & 0xFFFF);
                v.type = entryFlags >> 8;
                v.data = b.getInt(e + 4);
            } else {
                v.key = p.keys.get(b.getInt(e + 4));
                if ((entryFlags & 0x0001) != 0) v.type = -1;  // FLAG_COMPLEX: a bag, no single value
                else {
                    int value = e + (b.getShort(e) & 0xFFFF);
                    v.type = b.get(value + 3) & 0xFF;
                    v.data = b.getInt(value + 4);
                }
            }
            v.language = locale(b, config + 8);
            v.region = locale(b, config + 10);
            v.density = b.getShort(config + 14) & 0xFFFF;
            p.values.get(type).add(v);
            p.entries.get(type).add(index);
        }
    }

    // Two ASCII letters, or "" when unset; a packed three-letter code matches no locale here.
    private static String locale(ByteBuffer b, int at) {
        int c0 = b.get(at) & 0xFF, c1 = b.get(at + 1) & 0xFF;
        if (c0 == 0 || (c0 & 0x80) != 0) return "";
        return "" + (char) c0 + (char) c1;
    }
}
