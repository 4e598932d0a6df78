package jp.dorravel.loc.torsania.app.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the app comes to the foreground (START: its first activity starts) and when it leaves
 * it (STOP: its last started activity stops), by counting the started activities.
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    public enum State {
        START,
        STOP
    }

    public interface Listener {
        void onStateChanged(State state);
    }

    private final Listener mListener;
    private int mStarted = 0;

    public AppStateMonitor(Application application, Listener listener) {
        mListener = listener;
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStarted++ == 0) {
            mListener.onStateChanged(State.START);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--mStarted == 0) {
            mListener.onStateChanged(State.STOP);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
