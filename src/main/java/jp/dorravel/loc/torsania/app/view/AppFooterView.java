/*
 * Hosts a topic path view and a global navigation view inflated from one layout, and slides the
 * whole footer vertically to show or hide it. Callers reach the two children through the getters
 * and switch the footer with setVisibility(boolean, boolean), which records the shown state in
 * mIsShown so that a repeated show request does nothing.
 */
package jp.dorravel.loc.torsania.app.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import jp.dorravel.loc.torsania.R;

/**
 * トピックパスとグローバルナビゲーションを持つフッタービュー
 */
public class AppFooterView extends RelativeLayout {
    private AppTopicPathView mTopicPathView;
    private AppGlobalNavigationView mGlobalNavigationView;

    /**
     * Starts false, so the first show request always animates, even if the footer is already on
     * screen.
     */
    private boolean mIsShown = false;

    public AppFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_app_footer_view, this);
        mTopicPathView = (AppTopicPathView) view.findViewById(R.id.app_topic_path_view);
        mGlobalNavigationView = (AppGlobalNavigationView) view.findViewById(R.id.app_global_navigation_view);
    }

    public void setVisibility(boolean visibility, boolean anim) {
        int duration;
        if(anim) {
            // Animated changes take 200 ms; otherwise a 0 ms animator jumps straight to the end
            // position.
            duration = 200;
        } else {
            duration = 0;
        }
        if(visibility && !mIsShown) {
            mIsShown = true;
            showAnimation(duration);
        } else if(!visibility) {
            mIsShown = false;
            hideAnimation(duration);
        }
    }

    public AppTopicPathView getTopicPathView() {
        return mTopicPathView;
    }

    public AppGlobalNavigationView getGlobalNavigationView() {
        return mGlobalNavigationView;
    }

    private void hideAnimation(int duration) {
        // Slides down by the view's own height while the view stays VISIBLE, so it is only moved
        // out of place. Before the first layout getHeight() returns 0, so no movement happens.
        animateTranslationY(this, 0, this.getHeight(), duration);
    }

    private void showAnimation(int duration) {
        this.setVisibility(View.VISIBLE);
        animateTranslationY(this, this.getHeight(), 0, duration);
    }

    private void animateTranslationY(View target, float startY, float endY, int duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "translationY", startY, endY);
        animator.setDuration(duration);
        animator.start();
    }

}
