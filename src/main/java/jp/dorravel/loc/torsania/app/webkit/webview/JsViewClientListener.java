/*
 * Fans out web-view client events to registered listeners. Any number of PageLoadListeners are
 * kept in a set, plus at most one listener each for load errors, touch effects and URL-loading
 * decisions, because each setter replaces the previous one. The clients call the notify and handle
 * methods, and callers register through addOnPageLoadListener or the setters. The set is a
 * CopyOnWriteArraySet created on the first add, so a notification iterates a snapshot and
 * listeners may be added while one is in progress.
 */
package jp.dorravel.loc.torsania.app.webkit.webview;

import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * WebViewClientのリスナークラス。
 */
public class JsViewClientListener {

    ////////////////// リスナー定義 //////////////////
    /**
     * ページロード開始、終了を通知するリスナー
     */
    public interface PageLoadListener {
        void onStatusLoadStart(String url);
        void onStatusLoadFinish(String url);
        void onPageLoadStart(String url);
        /**
         * ページロード終了時に呼ばれる
         *
         * @param url url
         * @param jsView js-view
         */
        void onPageLoadFinish(String url, JsView jsView);
        /**
         * Receives the progress value passed to notifyPageLoadProgress unchanged, together with
         * the owning view.
         */
        void onPageLoadProgress(String url, JsView jsView, int progress);
    }
    /**
     * ページロードに失敗した場合に通知する
     */
    public interface PageNotFoundListener {
        /**
         * エラー発生時のリスナー
         *
         * @param view WebView
         * @param errorCode Android エラーコード
         * @param description エラーの説明
         * @param failingUrl エラーが発生した failingUrl
         * @return true:イベントを消費する/false:イベント消費しない
         */
        boolean onPageNotFound(WebView view, int errorCode, String description, String failingUrl);
    }
    /**
     * タッチ時のリスナー
     */
    public interface TouchEffectListener {
        /**
         * タッチ時のリスナー
         * @param event MotionEvent
         * @return イベントを消費するかどうか
         */
        boolean onTouchEffect(MotionEvent event);
    }
    /**
     * URLロードイベント通知
     */
    public interface UrlLoadingListener {
        /**
         * @param  view JsView
         * @param uri URI
         * @return 処理結果
         */
        boolean shouldOverrideUrlLoading(JsView view, Uri uri);
    }

    /** ページロードリスナー。追加したものすべてに通知する。 */
    private Set<PageLoadListener> mPageLoadSet;

    /** ページロード失敗時のリスナー */
    private PageNotFoundListener mPageNotFoundListener;

    /** タッチ時のリスナー */
    private TouchEffectListener mTouchEffectListener;

    /**
     * Single listener; setting a new one replaces it, and setting null makes
     * shouldOverrideUrlLoading return false.
     */
    private UrlLoadingListener mUrlLoadingListener;

    /**
     * View handed to page-load finish and progress listeners so they know which view fired the
     * event.
     */
    protected JsView mJsView;

    /**
     * @param view JsView
     */
    public JsViewClientListener(JsView view) { mJsView = view; }

    /**
     * ページロードリスナーを追加する。
     */
    public void addOnPageLoadListener(PageLoadListener listener) {
        // Until the first add, the set is null and every notify method does nothing.
        if(mPageLoadSet == null)
            mPageLoadSet = new CopyOnWriteArraySet<PageLoadListener>();

        // Set semantics: adding the same listener again has no effect, so it is still notified
        // once per event.
        mPageLoadSet.add(listener);
    }

    /**
     * 各WebViewClientからのイベントを通知する。（ステータスロード）
     */
    public void notifyStatusLoadStart(String url) {
        // A null or empty set makes this a no-op; otherwise listeners are called in the order they
        // were added.
        if(mPageLoadSet != null && !mPageLoadSet.isEmpty()) {
            for (PageLoadListener listener : mPageLoadSet){
                listener.onStatusLoadStart(url);
            }
        }
    }

    /**
     * 各WebViewClientからのイベントを通知する。（ステータスロード）
     */
    public void notifyStatusLoadFinish(String url) {
        if(mPageLoadSet != null && !mPageLoadSet.isEmpty()) {
            for (PageLoadListener listener : mPageLoadSet){
                listener.onStatusLoadFinish(url);
            }
        }
    }

    /**
     * 各WebViewClientからのイベントを通知する。（ページロード開始）
     */
    public void notifyPageLoadStart(String url) {
        if(mPageLoadSet != null && !mPageLoadSet.isEmpty()) {
            for (PageLoadListener listener : mPageLoadSet){
                listener.onPageLoadStart(url);
            }
        }
    }

    /**
     * 各WebViewClientからのイベントを通知する。（ページロード終了）
     */
    public void notifyPageLoadEnd(String url) {
        if(mPageLoadSet != null && !mPageLoadSet.isEmpty()) {
            for (PageLoadListener listener : mPageLoadSet){
                // Unlike the start notification, finish also passes the owning view.
                listener.onPageLoadFinish(url, mJsView);
            }
        }
    }

    /**
     * 各WebViewClientからのイベントを通知する。（ページロード中）
     */
    public void notifyPageLoadProgress(String url, int progress) {
        if(mPageLoadSet != null && !mPageLoadSet.isEmpty()) {
            for (PageLoadListener listener : mPageLoadSet){
                listener.onPageLoadProgress(url, mJsView, progress);
            }
        }
    }

    /**
     * ロード失敗時のリスナーを設定する。
     */
    public void setOnPageNotFoundListener(PageNotFoundListener listener) {
        mPageNotFoundListener = listener;
    }

    /**
     * 各WebViewClientからのイベントを通知する。（ロード失敗時）
     */
    public boolean handleOnPageNotFound(WebView view, int errorCode,
                             String description, String failingUrl) {
        // Returns the listener's answer, or false when none is set, meaning the event was not
        // consumed.
        if (mPageNotFoundListener != null) {
            return mPageNotFoundListener.onPageNotFound(view, errorCode, description, failingUrl);
        }
        return false;
    }

    /**
     * タッチ時のリスナーを設定する
     */
    public void setOnTouchEffectListener(TouchEffectListener listener) {
        mTouchEffectListener = listener;
    }

    /**
     * 各WebViewClientからのイベントを通知する。（タッチ時）
     */
    public void onTouchEffect(MotionEvent event) {
        // The listener's consume result is discarded, since this method returns void.
        if(mTouchEffectListener != null){ mTouchEffectListener.onTouchEffect(event); }
    }

    /**
     * URLロード時のリスナーを設定する
     */
    public void setUrlLoadingListener(UrlLoadingListener listener) {
        mUrlLoadingListener = listener;
    }

    /**
     * URLロードをリスナーに通知する。
     */
    public boolean shouldOverrideUrlLoading(JsView jsView, Uri uri) {
        // Without a listener, reports false to the caller.
        if(mUrlLoadingListener != null){
            return mUrlLoadingListener.shouldOverrideUrlLoading(jsView, uri);
        }
        return false;
    }
}
