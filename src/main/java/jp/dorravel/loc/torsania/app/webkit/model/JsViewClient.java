/*
 * Routes WebView navigation and resource requests for a JsView. Link clicks are never left to
 * WebView: mail links open the mail app, file and in-site links are handed to the view's loadUrl,
 * and all others open an external app. A resource request whose path is registered in an
 * InvokeResponseFactory, built from the view's JsObject, calls a native method and answers with
 * its response. That call runs synchronously or asynchronously, on the UI thread or a background
 * thread. Requests under the font base URL are served from bundled assets, and page start, finish
 * and error events go to the JsViewClientListener.
 */
package jp.dorravel.loc.torsania.app.webkit.model;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.app.webkit.response.InvokeResponseFactory;
import jp.dorravel.loc.torsania.app.webkit.webview.JsView;

public class JsViewClient extends WebViewClient {
    public static final String URI_PATH_NATIVE = "/native/";
    /**
     * Evaluated once at class load from the INDEX_URL setting. A request URL that starts with it
     * is looked up under the fonts asset folder.
     */
    public static final String FONT_BASE_URL = AppConfig.getString("INDEX_URL") + "/font/";

    /**
     * Cookie string for the most recently loaded resource URL; CookieManager returns null when no
     * cookie is set.
     */
    protected String loginCookie = "";

    protected JsView mJsView;
    protected JsViewClientListener mListener;
    private InvokeResponseFactory mFactory;
    /**
     * Bound to the looper of the thread that constructs this client; UI-thread native calls are
     * posted through it.
     */
    private Handler mHandler = new Handler();

    public JsViewClient(JsView webView, JsViewClientListener listener) {
        this.mJsView = webView;
        this.mListener = listener;
        this.mFactory = new InvokeResponseFactory();
        // Registers the methods of the view's JsObject so their paths can be matched in
        // handleShouldInterceptRequest; the returned count is only logged.
        int registered = this.mFactory.register(webView.getJsObject());
        AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] init");
        AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] registered %d", registered);
    }

    /**
     * webviewの表示中のページに<img>,<link>などのリソースがロード中時に呼ばれる
     */
    public void onLoadResource(WebView view, String url) {
        AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] onLoadResource : " + url);
        CookieManager loginCookies = CookieManager.getInstance();
        // Overwritten on every resource, so it reflects only the latest URL.
        this.loginCookie = loginCookies.getCookie(url);
    }

    /**
     * ページの読み込み直後に呼び出される
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] onPageStarted : " + url);
        super.onPageStarted(view, url, favicon);
        if (mListener != null) {
            mListener.notifyPageLoadStart(url);
        }
    }

    /**
     * ページの読み込みが完了後に呼び出される
     */
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] OnPageFinished : " + url);
        if (mListener != null) {
            mListener.notifyPageLoadEnd(url);
        }
    }

    /**
     * webviewの表示中のページに, <a>, formタグなどの参照ページをロードする時に呼ばれる
     * 遷移されなせたくない場合はtrue,されたい場合はfalseをreturnする。
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Always true, so WebView never follows a link itself; the branches below decide where
        // each URL goes.
        boolean verification = true;
        AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] shouldOverrideUrlLoading:" + url);
        try {
            if (url.startsWith("mailto:")) {
                mJsView.startExternalMailer(url);
            } else if (url.startsWith("file:")) {
                mJsView.loadUrl(url);
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                URL newUrl = new URL(url);
                String sitedomain = AppConfig.getString("SITE_DOMAIN");
                // Subdomains of SITE_DOMAIN count as in-site, by the rules of isSiteHost.
                if (isSiteHost(newUrl.getHost(), sitedomain)) {
                    mJsView.loadUrl(url);
                } else {
                    mJsView.startExternalBrowser(url);
                }
            } else {
                // Any other scheme, such as tel:, goes to an external app.
                mJsView.startExternalBrowser(url);
            }
        } catch (MalformedURLException e) {
            // A malformed http(s) URL is only logged; true is still returned.
            e.printStackTrace();
        }

        return verification;

    }

    private static boolean isSiteHost(String host, String siteDomain) {
        if (host == null || siteDomain == null || siteDomain.length() == 0) return false;
        String h = host.toLowerCase(Locale.US);
        String d = siteDomain.toLowerCase(Locale.US);
        if (d.startsWith(".")) {
            return h.endsWith(d) || h.equals(d.substring(1));
        }
        return h.equals(d) || h.endsWith("." + d);
    }

    /**
     * ネイティブメソッドを呼べるホスト（本アプリのページのホスト、またはサイトのドメイン）かどうかを判定する。
     */
    private static boolean isAppHost(String host) {
        // The host must equal the INDEX_URL host, ignoring case, or pass isSiteHost for
        // SITE_DOMAIN; a null host is rejected.
        return host != null && (host.equalsIgnoreCase(Uri.parse(AppConfig.getString("INDEX_URL")).getHost())
                || isSiteHost(host, AppConfig.getString("SITE_DOMAIN")));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] shouldInterceptRequest:" + url);
        // Runs first for every URL, so a matching native method is invoked even when a font
        // response is returned below.
        WebResourceResponse shouldInterceptRequest = this.handleShouldInterceptRequest(url);

        if (url.startsWith(FONT_BASE_URL)) {
            int endIdx = url.length();
            if (url.contains("?")) {
                endIdx = url.indexOf('?');
            }
            if (endIdx > 0) {
                int pre = FONT_BASE_URL.length();
                String fontName = "fonts/" + url.substring(pre, endIdx);
                try {
                    InputStream open = view.getContext().getResources().getAssets().open(fontName);
                    // The asset stream becomes the response body that WebView reads.
                    shouldInterceptRequest = new WebResourceResponse("application/font", "UTF-8", open);
                    return shouldInterceptRequest;
                } catch (IOException e) {
                    // A missing asset falls through to the native result or to the default
                    // handling.
                    e.printStackTrace();
                }
            }
        }

        if (shouldInterceptRequest == null) {
            // Null from the default implementation lets WebView fetch the URL itself.
            shouldInterceptRequest = super.shouldInterceptRequest(view, url);
        }
        return shouldInterceptRequest;
    }

    /**
     * リクエストをinterceptする
     *
     * @return ネイティブメソッドのレスポンス、対象外の場合はnull
     */
    public WebResourceResponse handleShouldInterceptRequest(final String url) {
        //native/JsObjectclassメソットであるかのチェックを行う true : メソット有り / false
        // :メソット無し
        Uri uri = Uri.parse(url);
        // A registered path is invoked only for the app or site host; requests from other hosts
        // fall to the checks below.
        if (isAppHost(uri.getHost()) && this.mFactory.containsMethodPath(uri.getPath())) {
            InvokeResponseFactory.MethodInfo methodInfo = this.mFactory.getMethodInfo(uri.getPath());
            AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] sync:%b uithread:%b", methodInfo.isSync(), methodInfo.isUiThread());
            // This callback runs off the UI thread, so a synchronous call either hops to the UI
            // thread and waits, or runs right here.
            if (methodInfo.isSync()) {
                //同期
                final CountDownLatch signal = new CountDownLatch(1);
                // Posts to the UI thread and blocks this thread for at most one second. On timeout
                // or interrupt, result[0] may still be null, which makes WebView load the URL
                // normally. A late runnable still runs the method, but its response is dropped.
                if (methodInfo.isUiThread()) {
                    // 返却値はこの呼び出し専用
                    final WebResourceResponse[] result = new WebResourceResponse[1];
                    // UIスレッドで処理する
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] containsMethodPath");
                            result[0] = mFactory.createResponse(url);
                            AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] response : " + String.valueOf(result[0]));
                            signal.countDown();
                        }
                    });
                    try {
                        signal.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return result[0];
                }
                //呼び出し元のスレッドで処理を行う
                return this.mFactory.createResponse(url);
            }

            //非同期
            if (methodInfo.isUiThread()) {
                // Asynchronous calls run the method later and discard its response; the page gets
                // the void response at once.
                postUiThreadNotSyncTask(this.mFactory, url);
            } else {
                // The shared thread pool lets several background calls run at the same time.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        mFactory.createResponse(url);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            return this.mFactory.createVoidResponse(url);

        } else if (uri.getPath() != null && uri.getPath().startsWith(URI_PATH_NATIVE)) {
            // A /native/ path that is unregistered, or that comes from a host other than the app
            // or site, still gets a void response, so it never reaches the network.
            AppLog.loge(AppLogChannel.DEBUG, "[js_view_client] undefined method return void response, %s", uri.getPath());
            return this.mFactory.createVoidResponse(url);
        } else {
            AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] not containsMethodPath");
            // Null leaves the request to the font and default handling in shouldInterceptRequest.
            return null;
        }
    }

    /**
     * UIスレッドで非同期の処理実行
     */
    protected void postUiThreadNotSyncTask(final InvokeResponseFactory factory, final String url) {
        // Runs on the handler's thread; the response is not used.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                factory.createResponse(url);
            }
        });
    }

    /**
     * 通信エラー等が発生した場合のエラー処理はここに集約
     */
    public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {
        // Also called directly by JsViewNetworkClient, with code 600 for failures that carry no
        // HTTP status.
        AppLog.loge(AppLogChannel.ERROR, "[js_view_client] onReceivedError => " + errorCode + " : " + description + " -> " + failingUrl);

        if (mListener != null) {
            // The listener's boolean result is ignored.
            mListener.handleOnPageNotFound(view, errorCode, description, failingUrl);
        }
    }
}
