// Stand-in for Crosswalk's web view (org.xwalk.core.XWalkView, embedded mode): a FrameLayout that
// holds a system android.webkit.WebView, which does the loading; the page's events go to the
// XWalkResourceClient and XWalkUIClient set on it. No Crosswalk runtime.
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Map;

public class XWalkView extends FrameLayout {
    private final WebView webView;
    private final XWalkSettings settings;
    private XWalkResourceClient resourceClient;
    private XWalkUIClient uiClient;
    private boolean loadFailed;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        // Crosswalk runs JavaScript and keeps DOM storage by default.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        settings = new XWalkSettings(webView.getSettings());
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Loads the URL with the extra request headers, or, when content is given, shows the content
     * with the URL as its base.
     */
    public void load(String url, String content, Map<String, String> headers) {
        if (content != null && !content.isEmpty()) {
            webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        } else if (headers != null) {
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    public void onShow() {
        webView.onResume();
    }

    public void onHide() {
        webView.onPause();
    }

    public void pauseTimers() {
        webView.pauseTimers();
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }

    public void onDestroy() {
        removeView(webView);
        webView.destroy();
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return resourceClient != null
                    && resourceClient.shouldOverrideUrlLoading(XWalkView.this, request.getUrl().toString());
        }

        /** Called on the WebView's IO thread, as Crosswalk calls it. */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return resourceClient != null
                    ? resourceClient.shouldInterceptLoadRequest(XWalkView.this, request.getUrl().toString())
                    : null;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (resourceClient != null) resourceClient.onLoadStarted(XWalkView.this, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadFailed = false;
            if (uiClient != null) uiClient.onPageLoadStarted(XWalkView.this, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (resourceClient != null) resourceClient.onLoadFinished(XWalkView.this, url);
            if (uiClient != null) {
                // This stub only ever reports FINISHED or FAILED, so CANCELLED never reaches the
                // UI client, unlike Crosswalk, which reports CANCELLED when a page load is stopped
                // before it completes.
                uiClient.onPageLoadStopped(XWalkView.this, url,
                        loadFailed ? XWalkUIClient.LoadStatus.FAILED : XWalkUIClient.LoadStatus.FINISHED);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!request.isForMainFrame()) return;
            loadFailed = true;
            if (resourceClient != null) {
                resourceClient.onReceivedLoadError(XWalkView.this, error.getErrorCode(),
                        String.valueOf(error.getDescription()), request.getUrl().toString());
            }
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (resourceClient != null) resourceClient.onProgressChanged(XWalkView.this, newProgress);
        }
    }
}
