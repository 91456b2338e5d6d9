/*
 * Passes each call to the matching android.util.Log level, turns a null message into "null" with
 * String.valueOf, and swallows any Throwable from the logger so that logging never reaches the
 * caller.
 */
package su.prineno.app.stations.tool;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log, safe from any thread; logging never throws.
 */
public class Logcat {

    public static void v(String tag, String msg) {
        try { Log.v(tag, String.valueOf(msg)); } catch (Throwable t) { }
    }

    public static void d(String tag, String msg) {
        try { Log.d(tag, String.valueOf(msg)); } catch (Throwable t) { }
    }

    public static void i(String tag, String msg) {
        try { Log.i(tag, String.valueOf(msg)); } catch (Throwable t) { }
    }

    public static void w(String tag, String msg) {
        try { Log.w(tag, String.valueOf(msg)); } catch (Throwable t) { }
    }

    public static void e(String tag, String msg) {
        try { Log.e(tag, String.valueOf(msg)); } catch (Throwable t) { }
    }

    /**
     * Passes the throwable along so its stack trace is logged with the message.
     */
    public static void e(String tag, String msg, Throwable tr) {
        try { Log.e(tag, String.valueOf(msg), tr); } catch (Throwable t) { }
    }
}
