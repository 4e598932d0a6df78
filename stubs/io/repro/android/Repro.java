// Stand-in for the Repro SDK (io.repro.android.Repro): logs the tracked events, the user id and the
// user profile, sends nothing; no push, no screen recording.
package io.repro.android;

import android.app.Application;
import android.util.Log;

import java.util.Date;

public final class Repro {
    private static final String TAG = "Repro";

    private Repro() {
    }

    /**
     * The application and token are unused in this stub.
     */
    public static void setup(Application application, String token) {
        Log.d(TAG, "setup");
    }

    public static void enablePushNotification(String senderId) {
        Log.d(TAG, "push notification: " + senderId);
    }

    public static void setUserID(String userId) {
        Log.d(TAG, "user id: " + userId);
    }

    public static void startRecording() {
        Log.d(TAG, "recording");
    }

    /**
     * The level is ignored in this stub, unlike Repro, which sets its SDK's log level.
     */
    public static void setLogLevel(int level) {
    }

    public static void track(String eventName) {
        Log.d(TAG, "track: " + eventName);
    }

    public static void setStringUserProfile(String key, String value) {
        Log.d(TAG, "profile: " + key + "=" + value);
    }

    public static void setIntUserProfile(String key, int value) {
        Log.d(TAG, "profile: " + key + "=" + value);
    }

    public static void setDoubleUserProfile(String key, double value) {
        Log.d(TAG, "profile: " + key + "=" + value);
    }

    public static void setDateUserProfile(String key, Date value) {
        Log.d(TAG, "profile: " + key + "=" + value);
    }
}
