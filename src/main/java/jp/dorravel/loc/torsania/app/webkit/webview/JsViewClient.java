/*
 * Routes a WebView's navigation, resource requests and page events. Clicked links go to the
 * mailer, load in the view, or open in an external browser, depending on scheme and host. Requests
 * whose path names a method registered in an InvokeResponseFactory are answered by running that
 * method. The constructor fills the factory from the view's JS object, which
 * handleShouldInterceptRequest later matches request paths against. Sync methods return the
 * method's own response; async ones run on the UI thread or a thread pool and get a void response
 * at once. Page start, finish and load errors go to the JsViewClientListener when one is set.
 */
package jp.dorravel.loc.torsania.app.webkit.webview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.util.WebFontUtil;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.app.webkit.response.InvokeResponseFactory;

/**
 * 画面遷移制御を行う。
 */
public class JsViewClient extends WebViewClient {

    /**
     * network flg path.
     */
    public static final String URI_PATH_NATIVE = "/native/";

    /**
     * login cookie
     */
    protected String loginCookie = "";

    /**
     * Bound to the looper of the thread that constructs the client. The UI-thread branches post
     * here, so they run on the UI thread only when the client was built there.
     */
    private final Handler mHandler = new Handler();

    /**
     * Web font.
     */
    private final WebFontUtil mWebFontUtil = new WebFontUtil();

    /**
     * View that shouldOverrideUrlLoading hands each URL to, for the mailer, the external browser
     * or an in-place load.
     */
    protected JsView mJsView;
    /**
     * May be null; every callback that uses it checks for null before notifying.
     */
    protected JsViewClientListener mListener;

    /**
     * Method registry, filled once in the constructor and consulted for each intercepted request
     * path.
     */
    private InvokeResponseFactory mFactory;

    /**
     * Constructor.
     */
    public JsViewClient(JsView view, JsViewClientListener listener) {
        mJsView = view;
        mListener = listener;

        mFactory = new InvokeResponseFactory();
        // register returns a count, which is used here only for the debug log.
        final int registers = mFactory.register(view.getJsObject());

        AppLog.logd(AppLogChannel.DEBUG,"[js_view_client] init");
        AppLog.logd(AppLogChannel.DEBUG,"[js_view_client] registered %d", registers);
    }

    /*
     * リソース読み込み時にログインCookieを取得する
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        AppLog.logd(AppLogChannel.DEBUG,"[js_view_client] onLoadResource : " + url);
        final CookieManager cm = CookieManager.getInstance();
        // Overwritten for every resource, so loginCookie holds the cookie string of whichever URL
        // loaded last, not necessarily the page itself.
        loginCookie = cm.getCookie(url);
    }

    /**
     * ページ読み込みスタート
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        AppLog.logd(AppLogChannel.DEBUG,"[js_view_client] onPageStarted : " + url);

        //通知受け取りクラスに通知する
        if(mListener != null)
            mListener.notifyPageLoadStart(url);
    }

    /**
     * ページ読み込み完了
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        AppLog.logd(AppLogChannel.DEBUG,"[js_view_client] OnPageFinished : " + url);
        if(mListener != null)
            mListener.notifyPageLoadEnd(url);
    }

    /**
     * 読み込み時にリンク情報をチェック
     * @return 常にtrueを返す。
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Always returns true, so the WebView never navigates on its own and every URL is handled
        // through mJsView. mailto and file are tested before http, and any other scheme falls
        // through to the external browser.
        AppLog.logd(AppLogChannel.DEBUG,"[js_view_client] shouldOverrideUrlLoading:" + url);
        try {
            if(url.startsWith("mailto:")) {
                //メーラーを開く
                mJsView.startExternalMailer(url);
            } else if(url.startsWith("file:")) {
                //内部で読み込む
                mJsView.loadUrl(url);
            } else if(url.startsWith("http") || url.startsWith("https")) {
                //本アプリのドメインのみ内部で読み込む
                final URL parsedUrl = new URL(url);
                // A host is internal when it equals SITE_DOMAIN or ends with a dot plus
                // SITE_DOMAIN; all other http hosts leave the app.
                if(isSiteHost(parsedUrl.getHost())) {

                    //内部で読み込む
                    mJsView.loadUrl(url);
                } else {
                    //内部以外は外部ブラウザで開く
                    mJsView.startExternalBrowser(url);
                }
            } else {
                //その以外のリンク
                //外部で開く
                mJsView.startExternalBrowser(url);
            }
        } catch (MalformedURLException e) {
            // new URL throws for a scheme it has no handler for; the exception is only printed and
            // the method still returns true, so nothing loads.
            e.printStackTrace();
        }

        return true;
    }

    /**
     * ホストが本アプリのドメイン、またはそのサブドメインかどうかを判定する。
     */
    private static boolean isSiteHost(String host) {
        // Both sides are lowercased with Locale.US, so the match ignores case. Example: with
        // domain d, hosts d and s.D match, but host xd does not, because the suffix check needs
        // the leading dot.
        final String domain = AppConfig.getString("SITE_DOMAIN").toLowerCase(Locale.US);
        // host must be non-null; isAppHost filters null before calling.
        final String target = host.toLowerCase(Locale.US);
        return target.equals(domain) || target.endsWith("." + domain);
    }

    /**
     * ネイティブメソッドを呼べるホスト（本アプリのページのホスト、またはサイトのドメイン）かどうかを判定する。
     */
    private static boolean isAppHost(String host) {
        // Null hosts, such as those of file: URLs, are rejected first. Any other host passes if it
        // equals the host of INDEX_URL, ignoring case, or passes isSiteHost.
        return host != null && (host.equalsIgnoreCase(Uri.parse(AppConfig.getString("INDEX_URL")).getHost()) || isSiteHost(host));
    }

    /**
     * Priority: a web-font stream, when found, replaces any native-call response. Otherwise the
     * native-call response is used, and only when both are null does the default handling from
     * super apply.
     */
    @TargetApi(11)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        AppLog.logd(AppLogChannel.DEBUG,"[js_view_client] shouldInterceptRequest:" + url);
        WebResourceResponse response = handleShouldInterceptRequest(url);

        //Web フォントを使用するため。
        if(mWebFontUtil.isWebFontUrl(url)) {
            final InputStream is = mWebFontUtil.getWebFontStream(view.getContext(), url);
            // getWebFontStream may return null, in which case the earlier response stands.
            if(is != null)
                response = new WebResourceResponse("application/font", "UTF-8", is);
        }

        if(response == null)
            response = super.shouldInterceptRequest(view, url);

        return response;

    }

    /**
     * ネイティブコール処理を行う。（必要に応じて）オーバーライドする
     */
    public WebResourceResponse handleShouldInterceptRequest(final String url) {
        WebResourceResponse response = null;
        final Uri uri = Uri.parse(url);

        // Both tests are required. A path under /native/ that fails either test still gets a void
        // response in the branch below, so the request is answered here instead of going to the
        // default handling.
        if(isAppHost(uri.getHost()) && mFactory.containsMethodPath(uri.getPath())) {

            // The sync and UI-thread flags together choose one of four execution paths.
            final InvokeResponseFactory.MethodInfo methodInfo = mFactory.getMethodInfo(uri.getPath());
            AppLog.logd(AppLogChannel.DEBUG,"[js_view_client] sync:%b uithread:%b", methodInfo.isSync(), methodInfo.isUiThread());

            if(methodInfo.isSync()) {

                // The latch is only awaited in the UI-thread branch; the other sync branch runs
                // createResponse directly on the calling thread.
                final CountDownLatch signal = new CountDownLatch(1);
                if(methodInfo.isUiThread()) {
                    //UIスレッドで実行し、結果を最大1秒待つ（返却値はこの呼び出し専用）
                    final WebResourceResponse[] result = new WebResourceResponse[1];
                    // The one-slot array lets the posted Runnable hand its result back, since
                    // captured locals must be final.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.logd(AppLogChannel.DEBUG,"[js_view_client] containsMethodPath");
                            result[0] = mFactory.createResponse(url);
                            AppLog.logd(AppLogChannel.DEBUG,"[js_view_client] response : " + result[0]);
                            signal.countDown();
                        }
                    });

                    // If the runnable has not finished within one second, or the wait is
                    // interrupted, result[0] is still null. The method then returns null and
                    // shouldInterceptRequest falls back to super.
                    try { signal.await(1, TimeUnit.SECONDS); } catch (InterruptedException e) {e.printStackTrace();}
                    response = result[0];
                } else {
                    //該当 Method の実行
                    response = mFactory.createResponse(url);
                }
            } else {
                // In both async branches the method's own response is discarded; the page only
                // ever receives the void response created below.
                if(methodInfo.isUiThread()) {
                    //UIスレッドで非同期実行
                    postUiThreadNotSyncTask(mFactory, url);
                }
                else {
                    //バックグラウンドで実行
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            //該当 Method の実行
                            mFactory.createResponse(url);
                            return null;
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                //非同期返信
                response = mFactory.createVoidResponse(url);
            }
        } else if(uri.getPath() != null && uri.getPath().startsWith(URI_PATH_NATIVE)) {
            AppLog.loge(AppLogChannel.DEBUG,"[js_view_client] undefined method return void response, %s", uri.getPath());
            response = mFactory.createVoidResponse(url);
        } else {
            AppLog.logd(AppLogChannel.DEBUG,"[js_view_client] not containsMethodPath");
        }

        // Null tells shouldInterceptRequest that this was not a native call.
        return response;
    }

    /**
     * UIスレッドで非同期にメソッドを実行する。
     * @param factory インボイドファクトリー
     * @param url URL
     */
    protected void postUiThreadNotSyncTask(final InvokeResponseFactory factory, final String url) {
        // UIスレッドで実行
        mHandler.post(new Runnable() {
            // The result of createResponse is dropped. Being protected, subclasses can override
            // how async UI-thread calls are scheduled.
            @Override
            public void run() {
                factory.createResponse(url);
            }
        });
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        // The boolean returned by handleOnPageNotFound is ignored here.
        AppLog.loge(AppLogChannel.ERROR,"[js_view_client] onReceivedError => " + errorCode + " : " + description + " -> " + failingUrl);
        if(mListener != null) {
            mListener.handleOnPageNotFound(view, errorCode, description, failingUrl);
        }
    }

}
