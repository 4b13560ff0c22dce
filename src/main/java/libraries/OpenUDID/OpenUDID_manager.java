/*
 * Keeps a random device identifier in a static field. sync must run before getOpenUDID, which
 * returns null until then. Later syncs read back the stored value, so the identifier stays the
 * same across launches.
 */
package libraries.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * OpenUDID_manager gives the device a random identifier, made once and kept in the SharedPreferences.
 */
public class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";
    private static String openUDID = null;

    /**
     * Loads the identifier, making and saving it on the first call.
     */
    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        openUDID = prefs.getString(PREF_KEY, null);
        if (openUDID == null) {
            openUDID = UUID.randomUUID().toString();
            // apply writes to disk in the background. The static field already holds the new
            // value, so getOpenUDID returns it at once.
            prefs.edit().putString(PREF_KEY, openUDID).apply();
        }
    }

    public static String getOpenUDID() {
        return openUDID;
    }
}
