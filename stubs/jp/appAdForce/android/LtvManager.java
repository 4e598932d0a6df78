// Stand-in for the F.O.X SDK (LtvManager, LTV conversions): logs each conversion with the
// parameters added since the last one; nothing leaves this machine.
package jp.appAdForce.android;

import android.util.Log;
import java.util.LinkedHashMap;
import java.util.Map;

public class LtvManager {
    private final Map<String, String> params = new LinkedHashMap<>();

    public LtvManager(AdManager adManager) {
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void sendLtvConversion(int id) {
        Log.i(AdManager.TAG, "ltv " + id + " " + params);
        params.clear();
    }
}
