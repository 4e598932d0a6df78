/*
 * XWalkView subclass that installs its clients and settings at construction, opens external
 * browsers and mailers through the hosting Activity, and gates page loads. init stores the context
 * as an Activity, builds the JsViewSetting and seeds the last-request URL. It then installs the
 * resource and UI clients before applying settings and focus. Loads through the header-taking
 * loadUrl skip a URL equal to the previous request and add a __t timestamp to root-path URLs;
 * loadUrlNoCountCheck skips that comparison. The back key is consumed so the view never acts on
 * it.
 */
package jp.dorravel.loc.torsania.app.webkit.xwalk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Date;
import java.util.Map;

import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.app.webkit.client.ProjectRequestBuilderFactory;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilderFactory;
import jp.dorravel.loc.torsania.app.webkit.model.JsObject;
import jp.dorravel.loc.torsania.app.webkit.model.JsObjectInterface;
import jp.dorravel.loc.torsania.app.webkit.model.JsViewSetting;

import org.xwalk.core.XWalkView;

public class XWalkJsView extends XWalkView {

    //現在のリクエストURL
    //同じURLがリクエストされたかどうかを判定する。
    private String mLastRequestUrl;

    private JsViewSetting mJsViewSetting;
    private XWalkJsViewClientListener mXWalkJsViewClientListener;

    private Activity mActivity;

    public XWalkJsView(Context context) {
        super(context);
        init(context);
    }

    public XWalkJsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The setting is built once and cached. Each getJsViewObject call creates a new JsObject, so
     * getJsObject returns a fresh object on every call.
     */
    protected JsViewSetting createJsViewSetting() {

        if(mJsViewSetting == null) {
            mJsViewSetting = new JsViewSetting() {
                @Override
                public JsObjectInterface getJsViewObject() {
                    // Requires the view's context to be an Activity.
                    return new JsObject((Activity)XWalkJsView.this.getContext(), XWalkJsView.this);
                }

                @Override
                public VolleyRequestBuilderFactory getRequestBuilderFactory() {
                    return new ProjectRequestBuilderFactory(XWalkJsView.this.getContext());
                }
            };
        }

        return mJsViewSetting;
    }

    protected void init(Context context) {
        // Precondition: context must be an Activity, otherwise this cast throws
        // ClassCastException.
        mActivity = (Activity)context;
        // Must run before initClient, because the resource client's constructor calls getJsObject,
        // which reads mJsViewSetting.
        mJsViewSetting = createJsViewSetting();

        //Initialize
        mLastRequestUrl = "init";

        // オプションを設定
        initClient();
        initOptions();
        initEvent();
    }

    protected void initOptions() {

        //スクロールバーは非表示にする
        this.setVerticalScrollBarEnabled(false);

        this.getSettings().setUseWideViewPort(true);
        //ピンチズームを無効にする
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setSupportZoom(false);

        //空間ナビゲーション無効
        this.getSettings().setSupportSpatialNavigation(false);


    }

    protected void initEvent() {
        setFocusable(true);
    }

    private void initClient() {
        mXWalkJsViewClientListener = new XWalkJsViewClientListener(this);
        // One listener instance is shared by the resource client and getJsViewClientListener, so
        // events from the client reach whatever is registered on it.
        final XWALKJsViewResourceClient resourceClient = new XWALKJsViewResourceClient(this, mXWalkJsViewClientListener);
        setResourceClient(resourceClient);

        final XWalkJsViewUIClient uiClient = new XWalkJsViewUIClient(this);
        setUIClient(uiClient);
    }

    public XWalkJsViewClientListener getJsViewClientListener() {
        return mXWalkJsViewClientListener;
    }

    /** #JsObjectInterface を実装したオブジェクトを返却する */
    public JsObjectInterface getJsObject() { return mJsViewSetting!=null? mJsViewSetting.getJsViewObject() : null; }

    /**
     * 外部ブラウザを表示する。
     */
    public void startExternalBrowser(String url) {
        // Does nothing when mActivity is null; a missing handler app is only logged.
        if(mActivity != null) {
            final Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                mActivity.startActivity(intent);
            } catch(ActivityNotFoundException e) {
                AppLog.logd(AppLogChannel.DEBUG,"[JsView] ActivityNotFoundException : "+ url);
            }
        }
    }
    /**
     * メーラーを開く。
     * @param url：mailtoから始まること。
     */
    public void startExternalMailer(String url) {
        // ACTION_SENDTO with the mailto URI as data targets mail apps; if none exists, the error
        // is only logged.
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));

        try {
            mActivity.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            AppLog.logd(AppLogChannel.DEBUG,"[JsView] ActivityNotFoundException : "+ url);
        }
    }

    /**
     * ヘッダー指定なしの読み込みは行わない。
     */
    public void loadUrl(String url) {

    }

    /**
     * ヘッダー指定なしの読み込みは行わない。
     */
    public void loadUrlNoCountCheck(String paramUrl) {

    }

    /**
     * ロードの呼び出し前にURLと最終アクセスURLとの比較を行う。
     * 同じ場合は呼ばない。
     */
    public void loadUrl(String paramUrl, final Map<String, String> additionalHttpHeaders) {
        AppLog.logd(AppLogChannel.DEBUG, "-------[js_view] loadUrl: %s", paramUrl);

        // equals needs a non-null mLastRequestUrl, which init supplies; the same URL requested
        // twice in a row is dropped.
        if(!mLastRequestUrl.equals(paramUrl)) {
            // The unstamped URL is stored, so repeating the same root URL still compares equal and
            // is skipped.
            mLastRequestUrl = paramUrl;

            if(paramUrl != null) {
                final Uri uri = Uri.parse(paramUrl);
                //パスが空でフラグメントのないURLにはタイムスタンプを付与する。
                if(isWebViewTimestampUrl(paramUrl) && uri.getFragment() == null) {
                    // Example: a URL with path '/' and no fragment gains __t set to the current
                    // time in milliseconds, which makes each request to the root distinct.
                    Uri.Builder builder = uri.buildUpon();
                    builder.appendQueryParameter("__t", String.valueOf(new Date().getTime()));

                    paramUrl = builder.build().toString();
                }
            }

            // Reached only when the URL differs from the previous request.
            load(paramUrl, null, additionalHttpHeaders);
        }
    }

    public void loadUrlNoCountCheck(String paramUrl, final Map<String, String> additionalHttpHeaders) {
        AppLog.logd(AppLogChannel.DEBUG, "-------[js_view] loadUrl: %s", paramUrl);
        // Recording the URL makes a following loadUrl with the same URL a no-op; no timestamp is
        // added here.
        mLastRequestUrl = paramUrl;

        load(paramUrl, null, additionalHttpHeaders);
    }

    /**
     * タイムスタンプをつけるべき url かどうかを判定する。
     * @param url：URL
     */
    private boolean isWebViewTimestampUrl(String url) {
        boolean result = false;
        if(url != null) {
            final Uri uri = Uri.parse(url);

            // Null, empty and '/' paths count as root; a path such as '/a' does not.
            if(uri.getPath() == null || "".equals(uri.getPath())  || "/".equals(uri.getPath()))
                result = true;
        }

        return result;
    }
    /**
     * Android Key 事前処理イベント
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed here and in onKeyDown, so it never reaches XWalkView's own
        // handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Android Key イベント
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    /**
     * タッチ時にフォーカスがなければ取得する
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Only DOWN and UP request focus; other actions go straight to super.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!this.hasFocus())
                    this.requestFocus();
            break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * パスが"/"から始まる場合、先頭に"/#"をつけて返す。それ以外はnullを返す。
     * @param path url-path
     */
    public static String convertPathToHashFragment(String path) {
        // Example: '/news' gives '/#/news', while 'news' or null gives null.
        if(path != null && path.indexOf("/") == 0)
            return "/#".concat(path);

        return null;
    }
}
