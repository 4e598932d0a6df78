/*
 * Draws a scrolling two-layer background. The layout gives a back pair and a front pair of image
 * views. Each pair gets two endless linear slides, one from 0 to +1 of its width and the other
 * from -0.99 to 0, so the two copies travel together to the right and loop. The back pair takes 25
 * s per cycle and the front pair 20 s, so the front layer moves faster. startAnimation and
 * stopAnimation resume or pause all four animations together.
 */
package jp.dorravel.loc.torsania.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import jp.dorravel.loc.torsania.R;
import jp.dorravel.loc.torsania.app.util.AppTranslateAnimation;

/**
 * 背景表示用View。 スクロールアニメーションを行うAppTranslateAnimationと背景画像の設定
 */
public class AppBgView extends RelativeLayout {
    @Bind(R.id.back_view_1)
    ImageView mBackView1;
    @Bind(R.id.back_view_2)
    ImageView mBackView2;
    @Bind(R.id.front_view_1)
    ImageView mFrontView1;
    @Bind(R.id.front_view_2)
    ImageView mFrontView2;
    private AppTranslateAnimation mBackViewAnimation1;
    private AppTranslateAnimation mBackViewAnimation2;
    private AppTranslateAnimation mFrontViewAnimation1;
    private AppTranslateAnimation mFrontViewAnimation2;

    public AppBgView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
        startAnimation();

    }

    /**
     * このViewの初期化
     */
    private void initView() {
        // レイアウトファイルの読み込み
        View localView = LayoutInflater.from(getContext()).inflate(R.layout.layout_appbgview, this);
        ButterKnife.bind(this, localView);

        mBackViewAnimation1 = createBgAnimation(0f, 1f, 25000);
        // The second copy starts 0.99 of a width to the left of the first and keeps that distance,
        // since both move the same distance in the same time; with equal widths the pair overlaps
        // by 1% at the seam.
        mBackViewAnimation2 = createBgAnimation(-0.99f, 0f, 25000);
        // Example: on a 1000 px wide view, the back layer moves 1000 px per 25 s (40 px/s) and the
        // front layer 1000 px per 20 s (50 px/s).
        mFrontViewAnimation1 = createBgAnimation(0f, 1f, 20000);
        mFrontViewAnimation2 = createBgAnimation(-0.99f, 0f, 20000);
        mBackView1.setAnimation(mBackViewAnimation1);
        mBackView2.setAnimation(mBackViewAnimation2);
        mFrontView1.setAnimation(mFrontViewAnimation1);
        mFrontView2.setAnimation(mFrontViewAnimation2);
    }



    public void startAnimation() {
        mBackViewAnimation1.resume();
        mBackViewAnimation2.resume();
        mFrontViewAnimation1.resume();
        mFrontViewAnimation2.resume();
    }

    public void stopAnimation() {
        mBackViewAnimation1.pause();
        mBackViewAnimation2.pause();
        mFrontViewAnimation1.pause();
        mFrontViewAnimation2.pause();
    }

    /**
     * 背景のアニメーションを作る
     *
     * @param startRatio 開始位置 relativeになる
     * @param endRatio   終了位置 relativeとして
     * @param duration   アニメーション時間
     * @return 生成したアニメーション
     */
    private AppTranslateAnimation createBgAnimation(float startRatio, float endRatio, int duration) {
        AppTranslateAnimation anim = new AppTranslateAnimation(
                Animation.RELATIVE_TO_SELF, startRatio, Animation.RELATIVE_TO_SELF, endRatio,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        anim.setDuration(duration);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillEnabled(true);
        // Each cycle restarts from the start ratio, and LinearInterpolator keeps the speed
        // constant within a cycle.
        anim.setRepeatCount(Animation.INFINITE); //無限回繰り返し
        return anim;
    }
}
