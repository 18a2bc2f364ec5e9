package android.content.res;

import java.util.Locale;

// The device configuration that resources are chosen for.
public final class Configuration {
    public Locale locale;

    // A phone's defaults, in the JVM's default locale.
    public static Configuration macapkPhoneDefaults() {
        Configuration c = new Configuration();
        c.locale = Locale.getDefault();
        return c;
    }
}
