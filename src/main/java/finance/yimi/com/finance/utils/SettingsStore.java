/*
 * Process-wide wrapper around a private preferences file. getInstance builds one instance lazily.
 * Every put method writes through one shared editor and commits at once. Getters read straight
 * from the preferences and return the given default when the key is absent.
 */
package finance.yimi.com.finance.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * SharedPreferences的封装类, 简化操作
 */
public class SettingsStore {

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads; the context passed on the first call is the one used, and later contexts
     * are ignored.
     */
    private static volatile SettingsStore instance = null;

    private Context context = null;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private SettingsStore(Context context) {
        // Keeps the application context, so the singleton does not hold on to the activity or
        // service that first asked for it.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("sys_setting", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            synchronized (SettingsStore.class) {
                if (instance == null) {
                    instance = new SettingsStore(context);
                }
            }
        }
        return instance;
    }

    public void putString(String key, String val) {
        editor.putString(key, val);
        // commit writes synchronously and blocks the calling thread until the write ends.
        editor.commit();
    }

    public void putInt(String key, int val) {
        editor.putInt(key, val);
        editor.commit();
    }

    public void putLong(String key, long val) {
        editor.putLong(key, val);
        editor.commit();
    }

    public void putBoolean(String key, boolean val) {
        editor.putBoolean(key, val);
        editor.commit();
    }

    public void remove(String key) {
        editor.remove(key).commit();
    }

    public void putStringSet(String key, Set<String> set) {
        editor.putStringSet(key, set);
        editor.commit();
    }

    public String getString(String key, String val) {
        return prefs.getString(key, val);
    }

    public int getInt(String key, int val) {
        return prefs.getInt(key, val);
    }

    public long getLong(String key, long val) {
        return prefs.getLong(key, val);
    }

    public boolean getBoolean(String key, boolean val) {
        return prefs.getBoolean(key, val);
    }

    public Set<String> getStringSet(String key, Set<String> set) {
        return prefs.getStringSet(key, set);
    }
}
