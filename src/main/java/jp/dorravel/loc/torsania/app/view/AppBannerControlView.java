/*
 * Hosts the banner strip. It fetches a banner list from the server, builds one AppBannerView per
 * entry, hands the list to the window view and keeps it cycling. fetchBanner sends a string
 * request. Its success handler parses the list, queues one image request per banner, then calls
 * setBanners and starts the timer, so banners appear before their images arrive. The arrow
 * buttons, resume and a successful fetch each restart a 10-second timer whose ticks call
 * nextBanner on the thread that started it; pause cancels it. Every request goes through one
 * shared Volley queue.
 */
package jp.dorravel.loc.torsania.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.dorravel.loc.torsania.R;
import jp.dorravel.loc.torsania.app.fragment.AppJsviewFragment;
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.app.webkit.client.ProjectRequestBuilderFactory;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuildException;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilder;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * バナー表示部分を管理
 * AppBannerWindowViewを管理。前後ボタンと自動切替でバナーを切り替える。
 */
public class AppBannerControlView extends RelativeLayout {
    @Bind(R.id.banner_prev_button)
    ImageButton mPrevBannerButton;
    @Bind(R.id.banner_next_button)
    ImageButton mNextBannerButton;
    @Bind(R.id.banner_window_view)
    AppBannerWindowView mBannerWindowView;

    private AppJsviewFragment mJsViewFragment;

    private static final String BANNER_API_URL = "/api/banner";
    private static final String BANNER_IMAGE_API_URL = "/img/banner/header/";
    private static final String BANNER_IMAGE_SUFFIX = ".png";

    /**
     * Delay before the first automatic switch and between later ones: 10 * 1000 = 10 000 ms.
     */
    private static final int BANNER_SWITCH_INTERVAL = 10 * 1000;

    private Timer mBannerSwitchTimer = new Timer();

    /**
     * One queue for every banner request, built and started (by Volley) on first use.
     */
    private static RequestQueue mRequestQueue;


    public AppBannerControlView(Context context,AttributeSet attrs) {
        super(context, attrs);

        // Inflating in the constructor binds the three child fields before any other method of
        // this view can run.
        initView();
    }

    /**
     * レイアウトのインフレート完了時に呼ばれる。
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * このViewの初期化
     */
    private void initView() {
        // レイアウトファイルの読み込み
        View localView = LayoutInflater.from(getContext()).inflate(R.layout.layout_app_banner_control_view, this);
        ButterKnife.bind(this, localView);
    }

    /**
     * 左戻るボタン押下時の処理
     */
    @OnClick(R.id.banner_prev_button)
    public void onClickPrevBannerButton() {
        mBannerWindowView.prevBanner();
        // Restarting the timer after a manual switch gives the user a full 10 seconds before the
        // next automatic switch.
        startBannerAutoSwitchAnimation();
    }

    /**
     * 右進むボタン押下時の処理
     */
    @OnClick(R.id.banner_next_button)
    public void onClickNextBannerButton() {
        mBannerWindowView.nextBanner();
        startBannerAutoSwitchAnimation();
    }

    /**
     * 自動バナー切替のタイマーイベント
     */
    private void startBannerAutoSwitchAnimation() {
        // The Handler is tied to the calling thread's Looper, so this must run on a thread that
        // has one. The timer's ticks then run nextBanner there rather than on the timer's own
        // thread.
        final Handler handler = new Handler();

        // Cancelling the old timer first keeps a single schedule alive; without it each click or
        // resume would add another, and switches would multiply.
        if (mBannerSwitchTimer != null) {
            destroyTimer(mBannerSwitchTimer);
        }
        // A cancelled Timer cannot schedule again, so a fresh one is created each time.
        mBannerSwitchTimer = new Timer();
        // First tick after 10 s, then every 10 s at a fixed rate; nextBanner skips a tick that
        // lands during a running slide.
        mBannerSwitchTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        mBannerWindowView.nextBanner();
                    }
                });
            }
        }, BANNER_SWITCH_INTERVAL, BANNER_SWITCH_INTERVAL);

    }

    private void destroyTimer(Timer timer) {
        // cancel discards every scheduled task without stopping one already running; purge then
        // removes the cancelled tasks from the queue.
        timer.cancel();
        timer.purge();
    }

    /**
     * APIを叩いてバナーを作る処理
     */
    public void fetchBanner() {
        String url = AppConfig.getString("INDEX_URL") + BANNER_API_URL;

        Response.Listener<Object> successListener = new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                try {
                    // Expects an object whose contents array holds entries with string key and
                    // state. A missing field throws and skips the rest: the list built so far is
                    // dropped, setBanners is not called and the timer is not restarted, though
                    // image requests already queued still run.
                    JSONObject rootJson = new JSONObject(response.toString());
                    JSONArray bannerInfoArray = rootJson.getJSONArray("contents");
                    final List<AppBannerView> banners = new ArrayList<>();
                    for (int i = 0; i < bannerInfoArray.length(); i++) {
                        JSONObject bannerInfo = bannerInfoArray.getJSONObject(i);
                        String bannerName = bannerInfo.getString("key");
                        String bannerState = bannerInfo.getString("state");
                        // state
                        final AppBannerView banner = new AppBannerView(getContext());
                        banner.setName(bannerName);
                        banner.setState(bannerState);
                        banners.add(banner);

                        // イメージ取得
                        String imageUrl = AppConfig.getString("INDEX_URL") + BANNER_IMAGE_API_URL + bannerName + BANNER_IMAGE_SUFFIX;
                        imageRequest(imageUrl, new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                banner.setImageBitmap(bitmap);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed image is only logged; that banner keeps no image but
                                // still takes part in switching and taps.
                                AppLog.logd(AppLogChannel.DEBUG, "VolleyError -> " + error);
                            }
                        }, 0, 0, Bitmap.Config.ARGB_8888);

                    }
                    // An empty contents array leaves the previous banners in place, since
                    // setBanners ignores empty lists, but the timer is still restarted.
                    mBannerWindowView.setBanners(banners);
                    startBannerAutoSwitchAnimation();
                } catch (JSONException e) {
                    AppLog.logd(AppLogChannel.DEBUG, "JsonException -> " + e);
                }

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed list request is only logged; the current banners and timer stay as they
                // were.
                AppLog.logd(AppLogChannel.DEBUG, "VolleyError -> " + error);
            }
        };
        // リクエスト実行
        stringRequest(url, successListener, errorListener);

    }

    /**
     * StringRequestを行う
     *
     * @param url           URL
     * @param successlistener Connect successListener
     * @param errorListener  Connect errorListener
     */
    private void stringRequest(String url, Response.Listener successlistener,
                               Response.ErrorListener errorListener
    ) {
        VolleyRequestBuilderFactory builderFactory = new ProjectRequestBuilderFactory(getContext());
        StringRequest stringRequest = null;

        VolleyRequestBuilder builder = builderFactory.create().setUrlBase(url).setMethod(Request.Method.GET);
        try {
            // If the builder throws, nothing is queued and neither listener is ever called.
            stringRequest = builder.createStringRequest(successlistener, errorListener);
            // キューに積む
            getRequestQueue().add(stringRequest);
        } catch (VolleyRequestBuildException ex) {
            AppLog.logd(AppLogChannel.DEBUG, "VolleyRequestBuildException -> " + ex);
        }
    }

    /**
     * ImageRequestを行う
     *
     * @param url           URL
     * @param successlistener Connect successListener
     * @param errorListener  Connect errorListener
     * @param maxWidth      表示画像の最大幅(0の場合サイズ非固定)
     * @param maxHeiht      表示画像の最大高さ(0の場合サイズ非固定)
     * @param decodeConfig  Decode config(色数やアルファの有無指定)
     */
    private void imageRequest(String url, Response.Listener<Bitmap> successlistener,
                              Response.ErrorListener errorListener,
                              int maxWidth,
                              int maxHeiht,
                              Bitmap.Config decodeConfig) {
        VolleyRequestBuilderFactory builderFactory = new ProjectRequestBuilderFactory(getContext());
        ImageRequest imageRequest = null;

        VolleyRequestBuilder builder = builderFactory.create().setUrlBase(url)
                .setMaxImageWidth(maxWidth).setMaxImageHeight(maxHeiht)
                .setImageDecodeConfig(decodeConfig);
        try {
            // As in stringRequest, a build error means neither listener runs, so the banner just
            // stays without an image.
            imageRequest = builder.createImageRequest(successlistener, errorListener);
            // キューに積む
            getRequestQueue().add(imageRequest);
        } catch (VolleyRequestBuildException ex) {
            AppLog.logd(AppLogChannel.DEBUG, "VolleyRequestBuildException -> " + ex);
        }
    }

    private RequestQueue getRequestQueue() {
        // The queue is static, so every instance shares the one built with the first caller's
        // context.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getContext());
        }
        return mRequestQueue;
    }

    /**
     * 親のAppJsViewFragmentのセット
     */
    public void setJsViewFragment(AppJsviewFragment fragment) {
        mJsViewFragment = fragment;
        // The window view needs the fragment to report banner taps, so this should be set before
        // the user can tap.
        mBannerWindowView.setJsViewFragment(mJsViewFragment);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passed down because the window view checks its own enabled state to ignore touches, and
        // disabled buttons stop their clicks.
        mBannerWindowView.setEnabled(enabled);
        mPrevBannerButton.setEnabled(enabled);
        mNextBannerButton.setEnabled(enabled);
    }


    public void resume() {
        // Starts a fresh 10 s countdown, then lets the window view resume any slide left paused.
        startBannerAutoSwitchAnimation();
        mBannerWindowView.onResume();
    }

    public void pause() {
        // タイマー削除
        if (mBannerSwitchTimer != null) {
            // The cancelled timer stays referenced until resume or a switch replaces it.
            destroyTimer(mBannerSwitchTimer);
        }
        mBannerWindowView.onPause();
    }
}
