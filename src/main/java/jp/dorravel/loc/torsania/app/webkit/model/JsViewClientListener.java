/*
 * Fans out WebView events from the view clients and the network client to listeners the app
 * registers. Page-load listeners are kept in a set, and each one is notified. The page-not-found,
 * touch-effect and URL-loading listeners each hold a single instance that its setter replaces.
 * Each notify or handle method does nothing, or returns false, while no listener is set.
 */
package jp.dorravel.loc.torsania.app.webkit.model;

import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.dorravel.loc.torsania.app.webkit.webview.JsView;

public class JsViewClientListener {

    protected Activity mActivity;
    protected JsView mJsView;

    /**
     * Created on the first add. CopyOnWriteArraySet ignores a listener already present and
     * iterates over a snapshot, so a listener may add another during a notification without error.
     */
    private Set<PageLoadListener> mPageLoadSet;
    private PageNotFoundListener mPageNotFoundListener;
    private TouchEffectListener mTouchEffectListener;
    private UrlLoadingListener mUrlLoadingListener;

    public JsViewClientListener(Activity activity, JsView webView) {
        this.mActivity = activity;
        this.mJsView = webView;
    }

    public void addOnPageLoadListener(PageLoadListener listener) {
        if (mPageLoadSet == null) mPageLoadSet = new CopyOnWriteArraySet<>();
        mPageLoadSet.add(listener);
    }

    /**
     * Status events mark a JsViewNetworkClient fetch, separate from WebView's own page start and
     * finish.
     */
    public void notifyStatusLoadStart(String url) {
        if (mPageLoadSet == null || mPageLoadSet.isEmpty()) return;
        for (PageLoadListener listener : mPageLoadSet) {
            listener.onStatusLoadStart(url);
        }
    }

    public void notifyStatusLoadFinish(String url) {
        if (mPageLoadSet == null || mPageLoadSet.isEmpty()) return;
        for (PageLoadListener listener : mPageLoadSet) {
            listener.onStatusLoadFinish(url);
        }
    }

    public void notifyPageLoadStart(String url) {
        if (mPageLoadSet == null || mPageLoadSet.isEmpty()) return;
        for (PageLoadListener listener : mPageLoadSet) {
            listener.onPageLoadStart(url);
        }
    }

    /**
     * Passes the view along with the URL so listeners can act on the loaded page.
     */
    public void notifyPageLoadEnd(String url) {
        if (mPageLoadSet == null || mPageLoadSet.isEmpty()) return;
        for (PageLoadListener listener : mPageLoadSet) {
            listener.onPageLoadFinish(url, mJsView);
        }
    }

    public void notifyPageLoadProgress(String url, int progress) {
        if (mPageLoadSet == null || mPageLoadSet.isEmpty()) return;
        for (PageLoadListener listener : mPageLoadSet) {
            listener.onPageLoadProgress(url, mJsView, progress);
        }
    }

    public void setOnPageNotFoundListener(PageNotFoundListener listener) {
        this.mPageNotFoundListener = listener;
    }

    /**
     * Returns false when no listener is set; otherwise returns whatever the listener returns.
     */
    public boolean handleOnPageNotFound(WebView view, int errorCode, String description, String failingUrl) {
        return mPageNotFoundListener != null ? mPageNotFoundListener.onPageNotFound(view, errorCode, description, failingUrl) : false;
    }

    public void setOnTouchEffectListener(TouchEffectListener listener) {
        this.mTouchEffectListener = listener;
    }

    /**
     * Called from JsView on each touch down.
     */
    public void onTouchEffect(MotionEvent event) {
        if (mTouchEffectListener != null) mTouchEffectListener.onTouchEffect(event);
    }

    /**
     * Passing null clears the listener.
     */
    public void setUrlLoadingListener(UrlLoadingListener listener) {
        this.mUrlLoadingListener = listener;
    }

    public boolean shouldOverrideUrlLoading(JsView view, Uri uri) {
        return mUrlLoadingListener != null ? mUrlLoadingListener.shouldOverrideUrlLoading(view, uri) : false;
    }

    public interface UrlLoadingListener {
        boolean shouldOverrideUrlLoading(JsView view, Uri uri);
    }

    public interface TouchEffectListener {
        boolean onTouchEffect(MotionEvent event);
    }

    public interface PageLoadListener {
        void onPageLoadStart(String url);

        void onPageLoadFinish(String url, JsView jsView);

        void onPageLoadProgress(String url, JsView jsView, int progress);

        void onStatusLoadStart(String url);

        void onStatusLoadFinish(String url);
    }

    public interface PageNotFoundListener {
        boolean onPageNotFound(WebView view, int errorCode, String description, String failingUrl);
    }

}
