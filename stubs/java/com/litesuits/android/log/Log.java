// Stand-in for lite-common's Log (lite-common is not served by any registry): hands debug messages on to android.util.Log.
package com.litesuits.android.log;

/** Logging front used by the app. Only debug logging is called. */
public final class Log {

    private Log() {
    }

    /** Writes a debug message through android.util.Log. A null message is logged as "null". */
    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, String.valueOf(msg));
    }
}
