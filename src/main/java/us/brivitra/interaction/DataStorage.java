/*
 * Wraps one named, app-private SharedPreferences file so that boolean and string values can be
 * saved, read and removed by key. The init method must run before any other method, because each
 * of them uses the preferences object that init sets.
 */
package us.brivitra.interaction;

import android.content.Context;
import android.content.SharedPreferences;

public class DataStorage {
    private SharedPreferences pref;
    public void init(Context context, String spName) {
        pref = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public void saveData(String key, boolean value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        // The commit call writes to disk synchronously and only returns once the write has
        // finished.
        editor.commit();
    }
    public void saveData(String key, String value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }
    public boolean readData(String key, boolean defaultValue)
    {
        return pref.getBoolean(key, defaultValue);
    }

    public String readData(String key, String defaultValue)
    {
        return pref.getString(key, defaultValue);
    }
    public void removeData(String key) {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.commit();
    }
}
