package jp.dorravel.loc.torsania.app.util;

import android.os.SystemClock;

/**
 * 課金の連続実行防止.
 * <p>
 * Lets the first call through, then refuses every call that comes within the wait time of the last
 * call it let through. Refused calls do not extend the wait. Uses the monotonic clock, so changes
 * to the wall clock do not matter.
 */
public class PaymentPreventer {
    private final long mWaitTime;
    private long mLastAllowedTime;
    private boolean mAllowedOnce = false;

    /**
     * @param waitTime milliseconds to wait after an allowed call
     */
    public PaymentPreventer(long waitTime) {
        mWaitTime = waitTime;
    }

    public synchronized boolean isAllowed() {
        long now = SystemClock.elapsedRealtime();
        if (mAllowedOnce && now - mLastAllowedTime < mWaitTime) {
            return false;
        }
        mAllowedOnce = true;
        mLastAllowedTime = now;
        return true;
    }
}
