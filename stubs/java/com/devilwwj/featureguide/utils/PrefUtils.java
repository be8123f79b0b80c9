// Stand-in for the featureguide library's com.devilwwj.featureguide.utils.PrefUtils: boolean flags in the
// library's own SharedPreferences (false until set).
package com.devilwwj.featureguide.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    private static final String PREFS = "featureguide";

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
