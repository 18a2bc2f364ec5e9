package android.content.res;

import android.util.DisplayMetrics;

import java.util.List;

// The app's resources in one configuration, read from an AssetManager's table.
public class Resources {
    // The name that stands for the app's own resource package, which may be named otherwise
    // inside resources.arsc (an application id that is not the resource namespace).
    private static String appPackage;

    private final AssetManager assets;
    private final Configuration config;

    public Resources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        this.assets = assets;
        this.config = config;
    }

    public static void macapkSetPackageName(String packageName) {
        appPackage = packageName;
    }

    // package << 24 | type << 16 | entry of `name` under `type`; 0 when there is none.
    public int getIdentifier(String name, String type, String packageName) {
        for (AssetManager.Package p : assets.packages) {
            // The app's own package is the one with id 0x7f, whatever the table calls it.
            boolean own = packageName != null && packageName.equals(appPackage) && p.id == 0x7f;
            if (!own && !p.name.equals(packageName)) continue;
            int t = p.types.indexOf(type);
            if (t < 0) continue;
            for (int i = 0; i < p.values.get(t).size(); i++) {
                if (p.values.get(t).get(i).key.equals(name))
                    return p.id << 24 | (t + 1 + p.typeIdOffset) << 16 | p.entries.get(t).get(i);
            }
        }
        return 0;
    }

    // The string of `id` in the configuration that best matches the locale: language and region,
    // else language, else the default. A reference is followed; an id the table lacks throws.
    public String getString(int id) {
        for (int depth = 0; depth < 20; depth++) {
            List<AssetManager.Value> values = assets.values(id);
            AssetManager.Value best = null;
            int bestScore = 0;
            for (AssetManager.Value v : values) {
                int score = score(v);
                if (score > bestScore) { best = v; bestScore = score; }
            }
            if (best == null)
                throw new IllegalArgumentException(String.format("no string resource 0x%08x", id));
            if (best.type == 0x03) return assets.string(best.data);
            if (best.type != 0x01)
                throw new IllegalArgumentException(String.format("0x%08x is not a string", id));
            id = best.data;
        }
        throw new IllegalArgumentException(String.format("reference loop at 0x%08x", id));
    }

    private int score(AssetManager.Value v) {
        String language = config.locale.getLanguage(), region = config.locale.getCountry();
        if (v.language.isEmpty()) return v.region.isEmpty() ? 1 : 0;
        if (!v.language.equals(language)) return 0;
        if (v.region.isEmpty()) return 2;
        return v.region.equals(region) ? 3 : 0;
    }
}
