// Stand-in for the Repro SDK (io.repro.android.Repro): logs the tracked events, sends nothing.
package io.repro.android;

import android.util.Log;

public final class Repro {
    private static final String TAG = "Repro";

    private Repro() {
    }

    public static void track(String eventName) {
        Log.d(TAG, "track: " + eventName);
    }
}
