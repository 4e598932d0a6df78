// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics): logs the keys and the user
// id it is given; no crash reports, nothing leaves this machine.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setString(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user " + identifier);
    }
}
