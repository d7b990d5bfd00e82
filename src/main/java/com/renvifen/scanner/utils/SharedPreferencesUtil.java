/*
 * Stores and reads the app's flag strings in a single private preferences file that every call
 * names.
 */
package com.renvifen.scanner.utils;

import android.content.Context;

/**
 * The app's stored strings ("isLogin", "user_id", "vip", ...), in one preferences file.
 */
public class SharedPreferencesUtil {
    private static final String FILE = "scanner_config";

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background but updates the in-memory value at once, so a
        // getString right after sees the new value.
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, defValue);
    }

    /**
     * An absent key reads as the empty string, so callers compare against values such as "1"
     * rather than check for null.
     */
    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }
}
