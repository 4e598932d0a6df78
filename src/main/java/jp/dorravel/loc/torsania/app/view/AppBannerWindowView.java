/*
 * Shows one banner at a time out of a list stacked in one area, and slides between them.
 * prevBanner and nextBanner wrap the index, raise the incoming banner to the top and start a pair
 * of 800 ms slides. A flag set while the outgoing slide runs makes further switch requests do
 * nothing. Touches go to a GestureDetector: a horizontal fling switches banners, and a single tap
 * sends the current banner's state to the JS page through the fragment. onPause and onResume pass
 * through to the most recently created slide animations.
 */
package jp.dorravel.loc.torsania.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import jp.dorravel.loc.torsania.R;
import jp.dorravel.loc.torsania.app.fragment.AppJsviewFragment;
import jp.dorravel.loc.torsania.app.util.AppTranslateAnimation;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * バナー表示部分を管理
 * AppBannerViewを切り替えて表示する。ボタンやスワイプでバナーを進めたり戻したりする。
 * バナーのタップはこのクラスで検知し、AppJsviewFragmentを介してJSに通知する。
 * Animation中はボタンやスワイプで切り替えてしまうのを防止するため、フラグで判定。
 */
public class AppBannerWindowView extends RelativeLayout {

    @Bind(R.id.banner_area_view)
    public RelativeLayout mBannerAreaView;
    /**
     * setBanners resets mCurrentBannerIndex to 0 and the switch methods wrap it, which keeps it
     * inside this list.
     */
    private List<AppBannerView> mBanners = new ArrayList<>();
    // 現在のバナーインデックス
    private int mCurrentBannerIndex = 0;
    private AppJsviewFragment mJsViewFragment;
    // バナー切替が可能かどうか（アニメーション中はfalse）
    private boolean isBannerSwitchable = true;

    // アニメーション&タイミング
    private AppTranslateAnimation prevCurrentAnim;
    /**
     * Only the latest animation of each role is kept, so onPause and onResume reach just those.
     */
    private AppTranslateAnimation prevAnim;
    private AppTranslateAnimation nextCurrentAnim;
    private AppTranslateAnimation nextAnim;
    private static final int BANNER_SWITCH_DURATION = 800; // バナー切替時間 ミリ秒
    /**
     * Fling thresholds, compared with pixel distances and the velocityX that GestureDetector
     * reports in pixels per second.
     */
    private static final int SWIPE_THRESHOLD_VELOCITY = 250;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 120;


    private GestureDetector mGestureDetector;
    private final GestureDetector.SimpleOnGestureListener mOnGestureListener
            = new GestureDetector.SimpleOnGestureListener() {


        @Override
        public boolean onFling(
                MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                // A vertical drift of more than 250 px is not a swipe. Example: a move from x 400
                // to x 250 at 300 px/s is 150 > 120 px right to left, so nextBanner runs.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    nextBanner();
                }
                // left to right swipe
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    prevBanner();
                }
            } catch (Exception e) {
                // Any exception is printed and the fling is simply ignored.
                e.printStackTrace();
            }
            // Returning false means a fling never counts as a tap in onTouchEvent.
            return false;
        }

        // Only a tap counts as a banner tap; down, scroll and fling events do not.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    };

    public AppBannerWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
        // GestureDetectorの生成
        mGestureDetector = new GestureDetector(context.getApplicationContext(), mOnGestureListener);
    }

    /**
     * このViewの初期化
     */
    private void initView() {
        // レイアウトファイルの読み込み
        View localView = LayoutInflater.from(getContext()).inflate(R.layout.layout_app_banner_window_view, this);
        ButterKnife.bind(this, localView);
    }

    /**
     * Null or empty input is ignored and the previous list stays. Otherwise the new list replaces
     * the old banners' views and starts at its first banner. Views are added in list order, so the
     * last one is on top until the first is brought to front.
     */
    public void setBanners(List<AppBannerView> banners) {
        if (banners == null || banners.size() == 0) return;
        mBanners = banners;
        mCurrentBannerIndex = 0;
        mBannerAreaView.removeAllViews();
        for (int i = 0; i < banners.size(); i++) {
            AppBannerView bannerView = banners.get(i);
            // Each banner fills the whole area at the same spot, so child order decides which one
            // is visible.
            mBannerAreaView.addView(bannerView, createBannerParam());
        }
        // 一番目のバナーをトップに上げる
        mBannerAreaView.bringChildToFront(banners.get(0));

    }

    public void setJsViewFragment(AppJsviewFragment fragment) {
        // Used by loadState to deliver taps to JS.
        mJsViewFragment = fragment;
    }

    private RelativeLayout.LayoutParams createBannerParam() {
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return param;
    }

    public void prevBanner() {
        // Requests made while a slide runs are dropped, not queued.
        if (!isBannerSwitchable) return;
        if (mBanners == null || mBanners.size() == 0) return;

        int prevIndex = 0;
        // Wraps backward: with 3 banners, index 0 goes to 2.
        if (mCurrentBannerIndex - 1 >= 0) {
            prevIndex = mCurrentBannerIndex - 1;
        } else {
            prevIndex = mBanners.size() - 1;
        }
        AppBannerView currentBanner = mBanners.get(mCurrentBannerIndex);
        AppBannerView prevBanner = mBanners.get(prevIndex);
        // Raised first so the incoming banner draws above all others; once the slides end and
        // their offsets clear, it covers the outgoing one.
        mBannerAreaView.bringChildToFront(prevBanner);

        // The index moves before the slide, so a tap during the slide reports the incoming
        // banner's state.
        mCurrentBannerIndex = prevIndex;
        prevBannerAnimation(currentBanner, prevBanner);
    }

    public void nextBanner() {
        if (!isBannerSwitchable) return;
        if (mBanners == null || mBanners.size() == 0) return;

        int nextIndex = 0;
        // Wraps forward: with 3 banners, index 2 goes to 0.
        if (mCurrentBannerIndex + 1 < mBanners.size()) {
            nextIndex = mCurrentBannerIndex + 1;
        }

        AppBannerView currentBanner = mBanners.get(mCurrentBannerIndex);
        AppBannerView nextBanner = mBanners.get(nextIndex);
        mBannerAreaView.bringChildToFront(nextBanner);

        mCurrentBannerIndex = nextIndex;
        nextBannerAnimation(currentBanner, nextBanner);
    }

    /**
     * 戻る用バナーアニメーション
     *
     * @param currentBanner 現在のバナー
     * @param prevBanner    戻ったあとのバナー
     */
    private void prevBannerAnimation(AppBannerView currentBanner, AppBannerView prevBanner) {
        // The outgoing banner moves from 0 to +1 of its width (out to the right) while the
        // incoming one moves from -1 to 0 (in from the left).
        prevCurrentAnim = createBgAnimation(0f, 1f, BANNER_SWITCH_DURATION);
        prevAnim = createBgAnimation(-1f, 0f, BANNER_SWITCH_DURATION);
        // リスナー登録
        Animation.AnimationListener animListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isBannerSwitchable = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isBannerSwitchable = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        // Only the outgoing animation carries the listener; both share one duration, so its start
        // and end bound the whole switch.
        prevCurrentAnim.setAnimationListener(animListener);

        currentBanner.startAnimation(prevCurrentAnim);
        prevBanner.startAnimation(prevAnim);
    }

    /**
     * 進む用バナーアニメーション
     *
     * @param currentBanner 現在のバナー
     * @param nextBanner    進んだあとのバナー
     */
    private void nextBannerAnimation(AppBannerView currentBanner, AppBannerView nextBanner) {
        // Mirror of prevBannerAnimation: the outgoing banner goes from 0 to -1 (out to the left),
        // the incoming one from 1 to 0 (in from the right).
        nextCurrentAnim = createBgAnimation(0f, -1f, BANNER_SWITCH_DURATION);
        nextAnim = createBgAnimation(1f, 0f, BANNER_SWITCH_DURATION);
        // リスナー登録
        Animation.AnimationListener animListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isBannerSwitchable = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isBannerSwitchable = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        nextCurrentAnim.setAnimationListener(animListener);

        currentBanner.startAnimation(nextCurrentAnim);
        nextBanner.startAnimation(nextAnim);
    }

    /**
     * バナーのタップをstate付きでJSに通知する。
     *
     * @param state バナークリック時の受け渡しState。ネイティブはただ受け取ってJSコールバックに渡す。
     */
    private void loadState(String state) {
        JSONObject param = new JSONObject();
        try {
            // Example: state abc gives {"state":"abc"}; a null state leaves the object empty,
            // because org.json's put removes the key for a null value.
            param.put("state", state);
        } catch (JSONException e) {
            AppLog.logd(AppLogChannel.DEBUG, "JsonException -> " + e);
        }
        mJsViewFragment.notificationToJS("tappedBannerImage", param.toString());

    }

    public void onResume() {
        // Each animation stays null until its direction has been used once, hence the checks.
        if (prevCurrentAnim != null) prevCurrentAnim.resume();
        if (prevAnim != null) prevAnim.resume();
        if (nextCurrentAnim != null) nextCurrentAnim.resume();
        if (nextAnim != null) nextAnim.resume();
    }

    public void onPause() {
        if (prevCurrentAnim != null) prevCurrentAnim.pause();
        if (prevAnim != null) prevAnim.pause();
        if (nextCurrentAnim != null) nextCurrentAnim.pause();
        if (nextAnim != null) nextAnim.pause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, every touch is consumed and ignored, so neither swipes nor taps act.
        if (!this.isEnabled()) return true;
        boolean result = mGestureDetector.onTouchEvent(event);
        if (result) {
            // JSにstate渡す
            if (mBanners == null || mBanners.size() < 1) return true;
            AppBannerView currentBanner = mBanners.get(mCurrentBannerIndex);
            loadState(currentBanner.getState());
        }
        // Always consuming keeps the rest of each gesture, after the down event, coming to this
        // view, so flings and taps can be recognised.
        return true;
    }

    /**
     * バナー切替のアニメーションを作る
     *
     * @param startRatio 開始位置 relativeになる
     * @param endRatio   終了位置 relativeとして
     * @param duration   アニメーション時間
     * @return 生成したアニメーション
     */
    private AppTranslateAnimation createBgAnimation(float startRatio, float endRatio, int duration) {
        // RELATIVE_TO_SELF scales each ratio by the banner's own width: on a 720 px wide banner,
        // 1f to 0f runs from x 720 to x 0. Y stays 0, so the slide is horizontal.
        AppTranslateAnimation anim =
                new AppTranslateAnimation(
                        Animation.RELATIVE_TO_SELF, startRatio, Animation.RELATIVE_TO_SELF, endRatio,
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        anim.setDuration(
                duration);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        // No fill-after is set, so when the slide ends each banner returns to its laid-out place,
        // and the child order set by bringChildToFront decides what shows.
        anim.setFillEnabled(true);
        return anim;
    }

}
