/*
 * Wraps string get and put on one private preferences file; putString uses apply, so the disk
 * write is queued but a getString right after it already sees the new value.
 */
package utils;

import android.content.Context;

/**
 * Reads and writes strings in the app's one SharedPreferences file.
 */
public class PreferenceUtils
{
    private static final String FILE_NAME = "flutter_txzn_preferences";

    public static void putString(Context context, String key, String value)
    {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue)
    {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
