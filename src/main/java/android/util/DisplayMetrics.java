package android.util;

// A screen's density.
public final class DisplayMetrics {
    public static final int DENSITY_DEFAULT = 160;

    public int densityDpi;
    public float density;

    // A default phone screen: the baseline density.
    public void setToDefaults() {
        densityDpi = DENSITY_DEFAULT;
        density = 1f;
    }
}
