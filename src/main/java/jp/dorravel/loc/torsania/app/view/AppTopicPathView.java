/*
 * Shows description text under an overlay front view that dims the path when it is disabled.
 * setEnabled is overridden to drive only that overlay. mIsEnabled keeps the last state, so a
 * re-enable fades the overlay out only after a disable.
 */
package jp.dorravel.loc.torsania.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.dorravel.loc.torsania.R;

public class AppTopicPathView extends RelativeLayout {
    private static final float FRONT_VIEW_ALPHA = 0.8f;
    private static final int FRONT_VIEW_ANIMATION_DURATION = 200;


    private TextView mDescriptionView;
    private View mFrontView;
    private boolean mIsEnabled = true;

    public AppTopicPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_app_topic_path_view, this);
        mDescriptionView = (TextView) view.findViewById(R.id.text_description);
        mFrontView = view.findViewById(R.id.front_view);
    }

    @Override
    public void setEnabled(boolean isEnable) {
        if(isEnable && !mIsEnabled) {
            // After a disable, the overlay fades from its alpha of 0.8 down to 0 over 200 ms.
            alphaAnimation(mFrontView, mFrontView.getAlpha(), 0.0f, FRONT_VIEW_ANIMATION_DURATION);
            mIsEnabled = true;
        } else if(!isEnable) {
            mFrontView.setAlpha(FRONT_VIEW_ALPHA);
            alphaAnimation(mFrontView, 0f, FRONT_VIEW_ALPHA, FRONT_VIEW_ANIMATION_DURATION);
            mIsEnabled = false;
        } else {
            // フロントビューを透明にする
            mFrontView.setAlpha(0f);
        }
    }

    public void setDescription(String description) {
        mDescriptionView.setText(description);
    }

    private void alphaAnimation(View target, float from, float to, int duration) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        // fillAfter keeps the last frame, so the overlay stays at the target alpha once the
        // animation ends.
        animation.setFillAfter(true);
        target.startAnimation(animation);
    }

}
