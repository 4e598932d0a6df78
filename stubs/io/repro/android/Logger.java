// Stand-in for the Repro SDK's logger (io.repro.android.Logger): writes to android.util.Log.
package io.repro.android;

import android.util.Log;

public final class Logger {
    private static final String TAG = "Repro";

    private Logger() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
