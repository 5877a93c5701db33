package org.example.chease;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/** Applies the language chosen in Settings (English or Hebrew); Hebrew lays the screens out right to left. */
final class LocaleHelper {

    private LocaleHelper() {
    }

    /** Call before setContentView. With no saved choice the device language stays. */
    static void applyLocale(Context context) {
        String language = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(MainActivity.KEY_LANGUAGE, null);
        if (language == null) return;
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
