// Stand-in for the Adjust SDK (Adjust): logs locally only, sends nothing. getAdid() is null until
// onCreate, then an id made once per process.
package com.adjust.sdk;

import android.util.Log;
import java.util.UUID;

public class Adjust {
    private static final String TAG = "Adjust";
    private static volatile String adid;

    public static void onCreate(AdjustConfig config) {
        if (adid == null) adid = UUID.randomUUID().toString().replace("-", "");
        Log.d(TAG, "onCreate " + config.appToken + " (" + config.environment + ")");
    }

    public static String getAdid() {
        return adid;
    }

    public static void trackEvent(AdjustEvent event) {
        Log.d(TAG, "event " + event.eventToken + event.revenue);
    }

    public static void onResume() {
        Log.d(TAG, "resume");
    }

    public static void onPause() {
        Log.d(TAG, "pause");
    }
}
