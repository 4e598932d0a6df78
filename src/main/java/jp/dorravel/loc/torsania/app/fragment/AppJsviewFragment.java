/*
 * Hosts the web-based screen: a JS web view framed by header, footer, background view, progress
 * bar and an overlay root view. onCreateView binds the views, stores a root check in AppConfig and
 * wires listeners. Its page-load callbacks drive the progress bar and, after the first finished
 * load, fetch the banner and icon font. Lifecycle calls pause and resume the web view, header and
 * background animation, and each resume sends the pause and resume times to the page.
 * notificationToJS is the single path for events sent to the page, as javascript emit calls.
 */
package jp.dorravel.loc.torsania.app.fragment;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.JsonObject;

import java.util.Date;

import jp.dorravel.loc.torsania.R;
import jp.dorravel.loc.torsania.app.RootDectector.Model.RootDetectorModel;
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.util.TimeChecker;
import jp.dorravel.loc.torsania.app.util.font.IconFontManager;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.app.view.AppBgView;
import jp.dorravel.loc.torsania.app.view.AppFooterView;
import jp.dorravel.loc.torsania.app.view.AppGlobalNavigationView;
import jp.dorravel.loc.torsania.app.view.AppHeaderView;
import jp.dorravel.loc.torsania.app.webkit.AppJsView;
import jp.dorravel.loc.torsania.app.webkit.webview.JsView;
import jp.dorravel.loc.torsania.app.webkit.webview.JsViewClientListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment内容を生成する
 * R.layout.layout_jsviewfragment には AppJsView AppHeaderView AppFooterView AppBgView がある
 */
public class AppJsviewFragment extends Fragment implements
        AppJsView.AppJsViewListener,
        AppHeaderView.AppHeaderViewListener,
        AppGlobalNavigationView.AppGlobalNavigationViewListener{
    /**
     * A bundled asset page loaded by loadErrorPage. Its path is not '/', so loadJsView adds no
     * timestamp to it.
     */
    public static final String ERROR_PAGE_URL = "file:///android_asset/html/error.html";
    @Bind(R.id.root_view)
    View mRootView;
    @Bind(R.id.app_header_view)
    AppHeaderView mAppHeaderView;
    @Bind(R.id.app_footer_view)
    AppFooterView mAppFooterView;
    @Bind(R.id.appjsview)
    AppJsView mAppJsView;
    @Bind(R.id.appbgview)
    AppBgView mAppBgView;
    @Bind(R.id.progressBar)
    ProgressBar mProgressBar;

    /**
     * True until the first onPageLoadFinish, which uses it to fetch the banner and icon font only
     * once per view creation.
     */
    private boolean mIsFirstLoad;
    /**
     * Set between page load start and finish, so a web view that becomes visible mid-load can show
     * the progress bar again.
     */
    private boolean mIsPageLoading;
    /**
     * Bound to the looper of the thread that constructs the fragment; loadErrorPage posts its view
     * changes through it.
     */
    private Handler mHandler =new Handler();
    /**
     * Starts at 0 and is set to 2 when a page finishes loading; this class assigns no other value.
     */
    public int launchStatus = 0;
    private TimeChecker mTimeChecker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view =
                inflater.inflate(
                        R.layout.layout_jsviewfragment,
                        container,
                        false);
        // Must run before any bound field is touched, since every later line of this method uses
        // them.
        ButterKnife.bind( this, view );

        final Context fContext = getActivity().getApplicationContext();

        // Root Detection
        RootDetectorModel rootDetectorModel = new RootDetectorModel(fContext);
        // Runs on each view creation and may start a process.
        Boolean rooting = rootDetectorModel.isRooting();
        // isRooting returns only literal true or false, so the stored flag is never null.
        AppConfig.setRooted(rooting);

        mTimeChecker=new TimeChecker(fContext);

        // Starts with no progress shown and no load running; mIsFirstLoad arms the one-time banner
        // and icon fetch.
        mProgressBar.setVisibility(View.GONE);
        mIsPageLoading = false;
        mIsFirstLoad = true;

        // 起動時はルートビューを非表示にする
        hideView();
        // HeaderViewを非表示にする
        hideHeaderView();
        // ヘッダーにイベントハンドラを設定
        mAppHeaderView.setListener(this);
        // ナビゲーションにイベントハンドラを設定
        mAppFooterView.getGlobalNavigationView().setListener(this);
        // AppJSViewにイベントハンドラを設定
        mAppJsView.setListener(this);
        // ページ遷移のイベントハンドラを設定
        mAppJsView.getJsViewClientListener().addOnPageLoadListener(new JsViewClientListener.PageLoadListener() {
            @Override
            public void onStatusLoadStart(String url) {
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onStatusLoadStart %s", url);
            }

            @Override
            public void onStatusLoadFinish(String url) {

            }

            @Override
            public void onPageLoadStart(String url) {
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onPageLoadStart %s", url);
                // When the web view is hidden, the progress bar stays off here.
                // onSetJsViewVisibility shows it later because mIsPageLoading is now true.
                mIsPageLoading = true;
                if (mAppJsView.getVisibility() == View.VISIBLE) {
                    showProgress();
                }
            }

            @Override
            public void onPageLoadFinish(String url, JsView view) {
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onPageLoadFinish %s", url);
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] showView & hideProgress");
                mIsPageLoading = false;
                launchStatus = 2;
                hideProgress();
                // Runs only on the first finished load after view creation; later navigations skip
                // the banner and icon fetch.
                if (mIsFirstLoad) {
                    mIsFirstLoad = false;
                    // ヘッダーのバナーを取得
                    fetchBanner();
                    IconFontManager.getInstance(fContext).fetchIconFont();
                }
            }

            @Override
            public void onPageLoadProgress(String url, JsView view, int progress) {

            }
        });

        // ページが見つからない場合のエラー処理
        mAppJsView.getJsViewClientListener().setOnPageNotFoundListener(new JsViewClientListener.PageNotFoundListener() {
            @Override
            public boolean onPageNotFound(WebView view, int errorCode, String description, String failingUrl) {
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] page not found error %d %s %s", errorCode, description, failingUrl);
                // Any reported load error replaces the content with the bundled error page.
                loadErrorPage();
                return false;
            }
        });

        mAppHeaderView.setJsViewFragment(this);

        return view;
    }
    @Override
    public void onResume(){
        super.onResume();

        // The web view and its timers resume before the page receives the resume event.
        mAppJsView.onResume();
        mAppJsView.resumeTimers();

        JsonObject param = new JsonObject();
        // Times are sent as whole seconds: getTime() gives milliseconds, so 1999 ms becomes 1.
        param.addProperty("paused_at", mTimeChecker.getPaused_at().getTime() / 1000);
        param.addProperty("resumed_at", mTimeChecker.getResumed_at().getTime() / 1000);
        // The event carries the times read before mTimeChecker.setDate() runs below.
        notificationToJS("resume", param.toString());

        startBgAnimation();
        mAppHeaderView.resume();
        mTimeChecker.setDate();

    }
    @Override
    public void onPause(){
        // Web view timers are paused before anything else, and super.onPause runs last, after the
        // header and background have stopped.
        mAppJsView.pauseTimers();
        mTimeChecker.setDate();
        mAppJsView.onPause();
        mAppHeaderView.pause();
        stopBgAnimation();
        super.onPause();
    }
    /**
     * HeaderViewの取得
     * @return AppHeaderView
     */
    public AppHeaderView getHeaderView() {
        return mAppHeaderView;
    }

    /**
     * FooterViewの取得
     * @return AppFooterView
     */
    public AppFooterView getFooterView() {
        return mAppFooterView;
    }
    /**
     * BgViewの取得
     * @return AppBgView
     */
    public AppBgView getBgView(){
        return mAppBgView;
    }

    /**
     * HeaderViewの表示
     */
    public void showHeaderView(){
        mAppHeaderView.setVisibility(android.view.View.VISIBLE);
    }
    /**
     * HeaderViewの非表示
     */
    public void hideHeaderView(){
        // INVISIBLE keeps the header's layout space, unlike the GONE used for the footer on the
        // error page.
        mAppHeaderView.setVisibility(android.view.View.INVISIBLE);
    }
    /**
     * HeaderViewのタッチの有効化
     * HeaderViewのボタン等を有効/無効にします.
     *
     * @param enable Headerのボタン状態
     */
    public void setHeaderEnabled(Boolean enable) {
        mAppHeaderView.setHeaderEnabled(enable);
    }

    /**
     * ヘッダーの運行情報を更新する
     * @param ticker_board_text 運行情報テキスト
     */
    public void setTickerBoardDescription(String ticker_board_text){
        mAppHeaderView.setTickerBoardDescription(ticker_board_text);
    }

    /**
     * バナービューを表示する
     */
    public void showHeaderBannerView(){
        mAppHeaderView.showHeaderBannerView();
    }

    /**
     * バナービューを非表示にする
     */
    public void hideHeaderBannerView(){
        mAppHeaderView.hideHeaderBannerView();
    }

    /**
     * ヘッダーのバナーを取得する
     */
    public void fetchBanner(){
        mAppHeaderView.fetchBanner();
    }

    /**
     * バックグランドビューのアニメーション開始
     */
    public void startBgAnimation(){
        mAppBgView.startAnimation();
    }

    /**
     * バックグランドビューのアニメーション停止
     */
    public void stopBgAnimation(){
        mAppBgView.stopAnimation();
    }

    /**
     * JsView取得
     * @return JsView WebViewのfacadeインスタンス
     */
    public JsView getmJsView(){ return mAppJsView; }

    /**
     * 指定URLをWebViewに読込
     * @param url 読み込むURL (String)
     */
    public void loadJsView( String url )
    {
        // A null URL skips the timestamp and is passed to loadUrl unchanged.
        if (url != null) {
            Uri uri = Uri.parse(url);
            // メインページ、かつ、フラグメントがない場合、__t=(タイムスタンプ)を追加する
            if (isWebViewTimestampUrl(url)
                    && uri.getFragment() == null
                    ){
                // For example, a URL whose path is '/' and that has no '#' part gets '__t' set to
                // the current epoch milliseconds, so each load of it has a distinct URL. A URL
                // with path '/game', or one with '#top', is left as it is.
                Uri.Builder urlBuilder = uri.buildUpon();
                urlBuilder.appendQueryParameter("__t", String.valueOf(new Date().getTime()));
                url = urlBuilder.build().toString();
            }
        }
        AppLog.logd(AppLogChannel.DEBUG,"[main_activity] loadJsView : %s", url);
        mAppJsView.loadUrl(url);
    }

    /**
     * エラーページのロード
     */
    private void loadErrorPage(){
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] loadErrorPage");
        try {
            // Posting runs the view changes on the handler's thread. The try covers only the post
            // call, so exceptions thrown inside run() are not caught here.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Loads the error page and shows the overlay root view, with the header hidden
                    // and the footer removed from the layout.
                    loadJsView(ERROR_PAGE_URL);
                    showView();
                    hideHeaderView();
                    mAppFooterView.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logd(AppLogChannel.ERROR, "[main_activity] failed to open error page.");
        }
    }

    /**
     * WebView全面にオーバーレイしたViewの表示
     * アプリケーション起動時等にWebViewロード中に表示する
     */
    public void showView(){
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] showView");
        mRootView.setVisibility(View.VISIBLE);
    }
    /**
     * WebView全面にオーバーレイしたViewの非表示
     */
    public void hideView(){
        // Tolerates an unbound root view, which is null before bind and after unbind.
        if (mRootView != null) {
            AppLog.logd(AppLogChannel.DEBUG, "[main_activity] hideView");
            mRootView.setVisibility(View.GONE);
        }
    }
    /**
     * WebView全面にオーバーレイしたProgressBarの表示
     */
    public void showProgress(){
        mProgressBar.setVisibility(View.VISIBLE);
    }
    /**
     * WebView全面にオーバーレイしたProgressBarの非表示
     */
    public void hideProgress(){
        mProgressBar.setVisibility(View.GONE);
    }
    /**
     * 指定されたURLがwebviewのタイムスタンプ対象URLか否かの判定
     * 本判定はパスが無いもの、または、"/"だけのものをタイムスタンプ対象とする
     * @return true : path = null, '' または '/' ,   false: それ以外
     */
    private boolean isWebViewTimestampUrl(String url) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            // For example, a path of '/' or an empty path returns true, while '/top' returns
            // false.
            return (uri.getPath() == null ||
                    "".equals(uri.getPath()) ||
                    "/".equals(uri.getPath()));
        }
        return false;
    }

    /**
     * JsViewのメソッド起動
     * @param url 起動対象のURL
     */
    public void loadUnHashFragmentedPath(String url){
        // Delegates directly, and unlike loadJsView adds no timestamp.
        mAppJsView.loadUnHashFragmentedPath( url );
    }

    /**
     * フロント(JS)へイベントを通知する
     * @param type 通知するイベント種別
     * @param param 通知するパラメータ(JSON)
     */
    public void notificationToJS(String type, String param){
        AppLog.logd(AppLogChannel.DEBUG, "フロントへの通知 : " + type + ":" + param);
        // pos maps each accepted type to a case. A type not listed keeps -1, and nothing is sent
        // to the page.
        int pos = -1;
        switch (type) {
            case "location" :  pos = 1; break;
            case "error": pos = 2; break;
            case "payment" : pos = 3; break;
            case "tappedLogoIcon": pos = 4; break;
            case "tappedOptionMenuButton": pos = 5; break;
            case "tappedBannerImage": pos = 6; break;
            case "tappedGlobalNavigationButton": pos = 7; break;
            case "resume": pos = 0; break;
            default: break;
        }
        switch (pos) {
            case 0:
                // Every case builds the same call. For example, type resume with param {"a":1}
                // gives javascript:emit('resume',{"a":1}). param is inserted as it is, so it must
                // already be a valid JavaScript expression such as JSON text.
                getmJsView().loadUrl("javascript:emit('" + type + "'," + param + ")");
                break;
            case 1:
                getmJsView().loadUrl("javascript:emit('" + type + "'," + param + ")");
                break;
            case 2:
                getmJsView().loadUrl("javascript:emit('" + type + "'," + param + ")");
                break;
            case 3:
                getmJsView().loadUrl("javascript:emit('" + type + "'," + param + ")");
                break;
            case 4:
                getmJsView().loadUrl( "javascript:emit('" + type + "'," + param + ")");
                break;
            case 5:
                getmJsView().loadUrl( "javascript:emit('" + type + "'," + param + ")");
                break;
            case 6:
                getmJsView().loadUrl( "javascript:emit('" + type + "'," + param + ")");
                break;
            case 7:
                getmJsView().loadUrl( "javascript:emit('" + type + "'," + param + ")");
                break;
            default:
                break;
        }
    }
    /*************************************
     * AppJsViewListener
     *************************************/
    /**
     * AppJsViewのVisibility状態が変更されたときに通知を受け取る
     */
    @Override
    public void onSetJsViewVisibility(int visibility) {
        // GONE always hides the progress bar, and VISIBLE shows it only while a page is loading;
        // INVISIBLE changes neither.
        if (visibility == View.GONE) {
            hideProgress();
        }
        if (mIsPageLoading && visibility == View.VISIBLE) {
            showProgress();
        }
        // Then calls setCacheVisibility on the header, the counterpart of cacheVisibility in
        // onSetHeaderViewVisibility.
        mAppHeaderView.setCacheVisibility();
    }
    /**
     * AppHeaderViewのVisibility状態が変更されたときに通知を受け取る
     */
    @Override
    public void onSetHeaderViewVisibility(int visibility) {

        // A header made visible while the web view is not visible has that visibility cached and
        // is set to GONE instead. Every other case is left as set.
        if (visibility == View.VISIBLE) {
            if (mAppJsView.getVisibility() != View.VISIBLE) {
                mAppHeaderView.cacheVisibility(visibility);
                mAppHeaderView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * 各タブ押下時に通知を受け取る
     */
    @Override
    public void onButtonTouch(MotionEvent event,int order) {
        //ハンドリングするイベントを限定(ACTION_UPのみ実行し、ACTION_DOWN時の実行を回避する)
        if (event.getAction() == MotionEvent.ACTION_UP) {
            JSONObject param = new JSONObject();
            try {
                // The order is sent as a string, so order 3 gives {"order":"3"}. If put fails, an
                // empty object is sent.
                param.put("order", String.valueOf(order));
            } catch (JSONException e) {
                AppLog.logd(AppLogChannel.DEBUG, "JsonException -> " + e);
            }
            notificationToJS("tappedGlobalNavigationButton",param.toString());
        }
    }
}
