/*
 * Static accessors over one private SharedPreferences file, cached after the first lookup, so
 * later calls ignore the Context they pass. Each put writes synchronously with commit, so the
 * value is on disk before the call returns. Getters fall back to -1 for numbers, the empty string
 * for strings and the caller's default for booleans, so a stored -1 or empty string looks the same
 * as a missing key.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {

    /**
     * Filled once from whichever Context arrives first and reused for the process lifetime.
     */
    private static SharedPreferences prefs;

    public static int getInt(Context context, String key) {
        return getPrefs(context).getInt(key, -1);
    }

    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("app_share",Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static void putInt(Context ctx, String tag, int val) {
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        editor.putInt(tag, val);
        editor.commit();
    }

    public static void putLong(Context ctx, String tag, long val) {
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        editor.putLong(tag, val);
        editor.commit();
    }

    public static void putString(Context ctx, String tag, String val) {
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        editor.putString(tag, val);
        editor.commit();
    }

    public static void putBoolean(Context ctx, String tag, boolean val) {
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        editor.putBoolean(tag, val);
        editor.commit();
    }

    public static String getString(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    public static boolean getBoolean(Context context, String key, boolean defVal) {
        return getPrefs(context).getBoolean(key, defVal);
    }

    public static long getLong(Context context, String key) {
        // The -1 default lets callers spot a timestamp that was never written, as BAct does for
        // the config fetch time.
        return getPrefs(context).getLong(key, -1);
    }

}
