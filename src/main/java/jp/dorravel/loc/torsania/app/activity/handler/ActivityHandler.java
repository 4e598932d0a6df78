package jp.dorravel.loc.torsania.app.activity.handler;

import android.app.Activity;
import android.os.Handler;

/**
 * Runs what an activity posts on that activity's main thread.
 */
public class ActivityHandler extends Handler {
    public ActivityHandler(Activity activity) {
        super(activity.getMainLooper());
    }
}
