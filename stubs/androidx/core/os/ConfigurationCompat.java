// Stand-in for androidx.core's ConfigurationCompat, for builds and tests here: not the real library.
package androidx.core.os;

import android.content.res.Configuration;

public final class ConfigurationCompat {
    /**
     * Always calls getLocales on the configuration, unlike androidx, which reads the single locale
     * field below API 24.
     */
    public static LocaleListCompat getLocales(Configuration configuration) {
        return new LocaleListCompat(configuration.getLocales());
    }
}
