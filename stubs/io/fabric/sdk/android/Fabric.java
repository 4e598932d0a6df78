// Stand-in for Fabric (io.fabric.sdk.android.Fabric): logs the kits it is started with; no service.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.d("Fabric", "kit " + kit.getClass().getName());
        }
        return new Fabric();
    }
}
