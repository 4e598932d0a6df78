/*
 * Builds the app header from a layout, binds its child views with ButterKnife, and relays header
 * actions to a fragment and to a listener. Logo and setting clicks send the named notifications
 * tappedLogoIcon and tappedOptionMenuButton through the fragment's notificationToJS. That fragment
 * must be given through setJsViewFragment before any click. The header switches between a tall
 * layout with the banner and a short one without it, and it dims itself with a translucent front
 * view when disabled. It can also store a visibility to apply later through cacheVisibility and
 * setCacheVisibility. Every visibility change goes through the overridden setVisibility, which
 * reports it to the listener.
 */
package jp.dorravel.loc.torsania.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import jp.dorravel.loc.torsania.R;
import jp.dorravel.loc.torsania.app.fragment.AppJsviewFragment;

/**
 * ヘッダービュー
 */
public class AppHeaderView extends RelativeLayout {
    private static final float FRONT_VIEW_ALPHA = 0.8f;
    private static final int FRONT_VIEW_ANIMATION_DURATION = 200;
    /**
     * -1 is none of View.VISIBLE, INVISIBLE or GONE (0, 4, 8), so it can mark an empty cache.
     */
    private static final int NONE_CACHE_VISIBILITY = -1;

    private AppHeaderViewListener mListener;
    /**
     * Starts true, so the first setHeaderEnabled(true) takes the last branch and only clears the
     * front view's alpha.
     */
    private boolean mIsHeaderEnabled = true;
    private int mCacheVisibility = NONE_CACHE_VISIBILITY;

    @Bind(R.id.header_navi_area)LinearLayout mNaviAreaView;
    @Bind(R.id.header_logo_button)ImageButton mLogoButton;
    @Bind(R.id.header_setting_button)ImageButton mSettingButton;
    @Bind(R.id.header_ticker_board_view)AppTickerBoardView mTickerBoardView;
    @Bind(R.id.header_banner_control_view)AppBannerControlView mBannerControlView;
    @Bind(R.id.header_front_view)View mFrontView;

    private AppJsviewFragment mJsViewFragment;

    public AppHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_app_header_view, this);
        ButterKnife.bind(this, view);
    }

    @OnClick(R.id.header_logo_button)
    public void onClickLogoButton() {
        // ロゴアイコンがクリックされた場合に、相応のJS API を発火する
        mJsViewFragment.notificationToJS("tappedLogoIcon", "{}");
    }

    @OnClick(R.id.header_setting_button)
    public void onClickSettingButton() {
        // 設定ボタンがクリックされた場合に、相応のJS API を発火する
        mJsViewFragment.notificationToJS("tappedOptionMenuButton", "{}");
    }

    public void setJsViewFragment(AppJsviewFragment jsViewFragment) {
        this.mJsViewFragment = jsViewFragment;
        // The banner control gets the same fragment, so this relies on the views already being
        // bound, which the constructor does.
        mBannerControlView.setJsViewFragment(mJsViewFragment);
    }

    public void fetchBanner() {
        mBannerControlView.fetchBanner();
    }

    public void showHeaderBannerView() {
        mBannerControlView.setVisibility(View.VISIBLE);
        mSettingButton.setVisibility(View.VISIBLE);

        // 高さとマージンを調節
        this.getLayoutParams().height = this.getResources().getDimensionPixelSize(R.dimen.dp82);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mNaviAreaView.getLayoutParams();
        marginLayoutParams.setMargins(this.getResources().getDimensionPixelSize(R.dimen.dp6), 0, 0, 0);
        mNaviAreaView.setLayoutParams(marginLayoutParams);
    }

    public void hideHeaderBannerView() {
        mBannerControlView.setVisibility(View.GONE);
        // The setting button becomes INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        mSettingButton.setVisibility(View.INVISIBLE);

        // 高さとマージンを調節
        this.getLayoutParams().height = this.getResources().getDimensionPixelSize(R.dimen.dp50);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mNaviAreaView.getLayoutParams();
        marginLayoutParams.setMargins(this.getResources().getDimensionPixelSize(R.dimen.dp6),
                                        this.getResources().getDimensionPixelSize(R.dimen.dp6), 0, 0);
        mNaviAreaView.setLayoutParams(marginLayoutParams);
    }

    public void setHeaderEnabled(boolean isEnable) {
        // ナビエリアのボタン全てイネーブル状態設定
        mLogoButton.setEnabled(isEnable);
        mSettingButton.setEnabled(isEnable);
        // バナーのコントロールボタンイネーブル状態設定
        mBannerControlView.setEnabled(isEnable);
        // フロントビューのイネーブル状態設定
        if(isEnable && !mIsHeaderEnabled) {
            // Re-enabling after a disable fades the overlay from its current alpha, 0.8 as set in
            // the branch below, down to 0 over 200 ms; fillAfter keeps the end state drawn.
            alphaAnimation(mFrontView, mFrontView.getAlpha(), 0.0f, FRONT_VIEW_ANIMATION_DURATION);
            mIsHeaderEnabled = true;
        } else if(!isEnable) {
            // Disabling runs the fade-in from 0 to 0.8 again on every call, even when the header
            // is already disabled.
            mFrontView.setAlpha(FRONT_VIEW_ALPHA);
            alphaAnimation(mFrontView, 0f, FRONT_VIEW_ALPHA, FRONT_VIEW_ANIMATION_DURATION);
            mIsHeaderEnabled = false;
        } else {
            // フロントビューを透明にする
            mFrontView.setAlpha(0f);
        }
    }

    /**
     * 表示状態をキャッシュする
     *
     * @param visibility  Visibility
     */
    public void cacheVisibility(int visibility) {
        this.mCacheVisibility = visibility;
    }

    /**
     * キャッシュされた表示状態をヘッダーに設定し、キャッシュをリセットする
     *  キャッシュのVisibilityが無効な値の場合、何もしない
     */
    public void setCacheVisibility() {
        if (mCacheVisibility != NONE_CACHE_VISIBILITY) {
            // Goes through the override below, so the listener also hears about cached changes.
            setVisibility(mCacheVisibility);
            resetCacheVisibility();
        }
    }

    /**
     * キャッシュした表示状態のリセット
     */
    public void resetCacheVisibility() {
        cacheVisibility(NONE_CACHE_VISIBILITY);
    }

    /**
     * 電光掲示板の文言を設定する
     */
    public void setTickerBoardDescription(String description) {
        mTickerBoardView.setDescription(description);
    }

    private void alphaAnimation(View target, float from, float to, int duration) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        target.startAnimation(animation);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // The listener is notified on every call, even when the value has not changed.
        if(mListener != null) {
            mListener.onSetHeaderViewVisibility(visibility);
        }
    }

    public void setListener (AppHeaderViewListener listener) {
        this.mListener = listener;
    }

    public void resume() {
        // resume and pause only pass through to the banner control.
        mBannerControlView.resume();
    }

    public void pause() {
        mBannerControlView.pause();
    }

    public interface AppHeaderViewListener {
        void onSetHeaderViewVisibility(int visibility);
    }
}
