// Stand-in for the F.O.X SDK (AnalyticsManager, session and event analytics): logs them; nothing
// leaves this machine.
package jp.appAdForce.android;

import android.content.Context;
import android.util.Log;

public class AnalyticsManager {
    private AnalyticsManager() {
    }

    public static void sendStartSession(Context context) {
        Log.i(AdManager.TAG, "start session");
    }

    public static void sendEvent(Context context, String eventName, String orderId, String sku,
            String itemName, float price, int quantity) {
        Log.i(AdManager.TAG, "event " + eventName + " " + orderId + " " + sku + " " + itemName + " " + price + " x" + quantity);
    }
}
