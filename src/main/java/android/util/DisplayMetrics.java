package android.util;

// A screen's density.
public final class DisplayMetrics {
    public int densityDpi;

    // A default phone screen: the baseline density, 160 dpi.
    public void setToDefaults() {
        densityDpi = 160;
    }
}
