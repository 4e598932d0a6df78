/*
 * A WebView subclass that wires JavaScript, storage, view clients and a network client together at
 * construction. init runs in a fixed order. The JsViewSetting comes first, because the view client
 * reads the JsObject from it and the network client takes its request builder factory. The
 * two-argument loadUrl records the last requested URL, which getUrl falls back to, and
 * getNewPathUrl and convertPathToHashFragment build URLs from internal paths. The back key goes
 * back in history, and a touch down reports a touch effect.
 */
package jp.dorravel.loc.torsania.app.webkit.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Map;

import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.app.webkit.client.ProjectRequestBuilderFactory;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilderFactory;
import jp.dorravel.loc.torsania.app.webkit.model.JsChromeClient;
import jp.dorravel.loc.torsania.app.webkit.model.JsObject;
import jp.dorravel.loc.torsania.app.webkit.model.JsObjectInterface;
import jp.dorravel.loc.torsania.app.webkit.model.JsViewNetworkClient;
import jp.dorravel.loc.torsania.app.webkit.model.JsViewSetting;

public class JsView extends WebView {
    private JsViewNetworkClient mJsViewNetworkClient;

    public static final String APP_CACHE_PATH = "/tmp/cache/";
    public static final int APP_CACHE_SIZE = 0;

    public final static String LOCALSTRAGE_DIR = "localstrage";
    private String mLastRequestUrl;


    private Activity mActivity;
    private JsViewSetting mJsViewSetting;
    private JsViewClient mJsViewClient;
    private JsViewClientListener mJsViewClientListener;

    public JsView(Context context) {
        super(context);
        this.init(context);
    }

    public JsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public JsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    /**
     * Created once and cached; subclasses can override it to supply their own JsObject and request
     * builder factory. Each getter of the default setting builds a new object on every call.
     */
    protected JsViewSetting createJsViewSetting() {
        if (mJsViewSetting == null) {
            mJsViewSetting = new JsViewSetting() {
                @Override
                public JsObjectInterface getJsViewObject() {
                    return new JsObject((Activity) JsView.this.getContext(), JsView.this);
                }

                @Override
                public VolleyRequestBuilderFactory getRequestBuilderFactory() {
                    return new ProjectRequestBuilderFactory(JsView.this.getContext());
                }
            };
        }
        return mJsViewSetting;
    }

    protected void init(Context context) {
        // The context must be an Activity; any other context throws ClassCastException here.
        this.mActivity = (Activity) context;
        // Must come before initClient, which needs the JsObject and request builder factory from
        // this setting.
        this.mJsViewSetting = createJsViewSetting();
        this.initJs();
        this.initClient();
        this.initOptions();
        this.initEvent();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initJs() {
        this.getSettings().setJavaScriptEnabled(true);
    }

    protected void initOptions() {
        // Context.getDir creates a private directory whose name has an app_ prefix; it holds the
        // WebView database files.
        String cacheDirPath = this.mActivity.getDir(LOCALSTRAGE_DIR, Context.MODE_PRIVATE).getPath();

        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setDatabaseEnabled(true);
        this.getSettings().setDatabasePath(cacheDirPath);

        this.setVerticalScrollbarOverlay(true);
        this.setVerticalScrollBarEnabled(false);
        // Wide viewport with overview mode lays the page out at its viewport width and scales it
        // to fit the screen; zooming is turned off.
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setSupportZoom(false);
    }

    protected void initEvent() {
        setFocusable(true);
    }

    private void initClient() {
        // One listener is shared by the view client, the chrome client and
        // getJsViewClientListener.
        mJsViewClientListener = new JsViewClientListener(this);
        this.mJsViewClient = new JsViewClient(this, mJsViewClientListener);
        setWebViewClient(this.mJsViewClient);

        JsChromeClient jsChromeClient = new JsChromeClient(mActivity, this, mJsViewClientListener);
        setWebChromeClient(jsChromeClient);
        mJsViewNetworkClient = new JsViewNetworkClient(this.mActivity.getApplicationContext(),
                mJsViewSetting.getRequestBuilderFactory());
    }

    /**
     * JavaScriptでレスポンスイベントを受けるリスナーを取得
     *
     * @return JsViewClientListener
     */
    public JsViewClientListener getJsViewClientListener() {
        return mJsViewClientListener;
    }

    public JsViewClient getJsViewClient() {
        return mJsViewClient;
    }

    public JsObjectInterface getJsObject() {
        // Null only before the setting exists; otherwise the default setting returns a new
        // JsObject on each call.
        return mJsViewSetting != null ? mJsViewSetting.getJsViewObject() : null;
    }

    public void startExternalBrowser(final String url) {
        // Does nothing when no activity is set.
        if (mActivity != null) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mActivity.startActivity(intent);
        }
    }

    public void startExternalMailer(String url) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        mActivity.startActivity(intent);
    }

    /**
     * ヘッダー指定なしの読み込みは何もしない
     *
     * @param url URL
     */
    @Override
    public void loadUrl(String url) {
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        AppLog.logd(AppLogChannel.DEBUG, "-------[js_view] loadUrl: %s", url);
        // Remembered for getUrl, which returns it when the displayed URL is not http(s).
        this.mLastRequestUrl = url;
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * 内部のパスに変更してHTMLを表示します.
     *
     * @param path the internal path
     */
    public void loadPath(String path) {
        String newUrl = getNewPathUrl(path);
        if (newUrl != null) this.loadUrl(newUrl);
    }

    /**
     * 内部のパスを現在使用しているドメインのURLに変換します
     *
     * @param path the internal path
     */
    public String getNewPathUrl(String path) {
        if (path == null || path.indexOf("/") != 0) return null;

        String historyUrl = this.getUrl();
        if (historyUrl == null || historyUrl.length() <= 0) return null;
        Uri uri = Uri.parse(this.getUrl());

        return String.format("%s://%s%s", uri.getScheme(), uri.getAuthority(), path);
    }

    /**
     * 表示中のURLを取得します.
     *
     * @return 表示中のURL
     */
    @Override
    public String getUrl() {
        String url = super.getUrl();
        // http(s)以外の場合は最後にリクエストしたURLを使う
        if (!(url != null && (url.startsWith("http://") || url.startsWith("https://")))) {
            url = mLastRequestUrl;
        }
        return url;
    }

    /**
     * 内部のパスをHashFragmentを使用したものに変換します
     * <br>
     *
     * @param path the internal path
     */
    public static String convertPathToHashFragment(String path) {
        // Example: "/top" becomes "/#/top"; null, or a path without a leading slash, gives null.
        return path != null && path.indexOf("/") == 0 ? "/#" + path : null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //戻るボタンが押された場合、
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.canGoBack()) {
            this.goBack();
            // Consumes the key so the activity does not also handle it.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // No break follows, so a down event also reaches the focus request below; an up
                // event only requests focus.
                mJsViewClientListener.onTouchEffect(event);
            case MotionEvent.ACTION_UP:
                if (!hasFocus()) {
                    requestFocus();
                }
                break;
        }
        // Every event, of any action, still passes to WebView's own handling.
        return super.onTouchEvent(event);
    }
}
