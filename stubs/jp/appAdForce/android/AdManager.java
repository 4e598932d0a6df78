// Stand-in for the F.O.X SDK (CyberZ ad attribution, AdManager): logs the conversions instead of
// sending them; nothing leaves this machine.
package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdManager {
    static final String TAG = "F.O.X";

    public AdManager(Context context) {
    }

    public void sendConversion(String url) {
        Log.i(TAG, "conversion " + url);
    }

    public void sendReengagementConversion(Intent intent) {
        Log.i(TAG, "re-engagement " + (intent != null ? intent.getData() : null));
    }
}
