package su.prineno.app.stations.tool;

import android.content.SharedPreferences;

import su.prineno.app.stations.AppSettings;

/**
 * App-wide settings byte, read once from the preferences at start-up.
 */
public class Settings {

    public static byte settings = AppSettings.default_settings;

    public static void load(SharedPreferences sp) {
        // The value is stored as an int, and the cast keeps only its low 8 bits, e.g. 0x1FF
        // becomes -1.
        settings = (byte) sp.getInt("settings", AppSettings.default_settings);
    }
}
