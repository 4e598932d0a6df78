// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GcmReceiver): GCM is shut down;
// a message handed to it is logged and goes no further.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GCM", "message " + (intent != null ? intent.getExtras() : null));
    }
}
