package jp.dorravel.loc.torsania.app.util;

import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

/**
 * A TranslateAnimation that can be paused and resumed. While paused it holds the position it had
 * reached; resume goes on from there, the paused time being shifted out of its start time.
 * resume on an animation that is not paused does nothing.
 */
public class AppTranslateAnimation extends TranslateAnimation {

    private boolean mPaused = false;
    /**
     * Time run from the start when pause was called, or -1 when it had not started yet.
     */
    private long mElapsedAtPause = -1;

    public AppTranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue,
                                 int fromYType, float fromYValue, int toYType, float toYValue) {
        super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        // Frames drawn while paused keep the elapsed time where pause left it.
        if (mPaused && mElapsedAtPause >= 0) {
            setStartTime(currentTime - mElapsedAtPause);
        }
        return super.getTransformation(currentTime, outTransformation);
    }

    public void pause() {
        if (mPaused) return;
        mPaused = true;
        mElapsedAtPause = hasStarted() && !hasEnded()
                ? AnimationUtils.currentAnimationTimeMillis() - getStartTime() : -1;
    }

    public void resume() {
        if (!mPaused) return;
        mPaused = false;
        if (mElapsedAtPause >= 0) {
            setStartTime(AnimationUtils.currentAnimationTimeMillis() - mElapsedAtPause);
        }
        mElapsedAtPause = -1;
    }
}
