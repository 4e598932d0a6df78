// Stand-in for Firebase Crashlytics (FirebaseCrashlytics): writes to android.util.Log only; no
// report leaves the device.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * One shared instance; recordException logs at warning level with the throwable, the rest at info.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        Log.i(TAG, "user id " + id);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
