/*
 * Lists the cases a JsObjectEvent can carry: replacing or reconfiguring the WebView, toggling
 * progress, and the cache-clear tap.
 */
package jp.dorravel.loc.torsania.app.event

enum class JsObjectEventCase {
    /**
     * WebViewを置き換える
     */
    REPLACE_WEBVIEW,

    REPLACE_SETTING_ON_WEBVIEW,

    /**
     * プログレスを表示する
     */
    SHOW_PROGRESS,

    /**
     * プログレスを非表示にする
     */
    HIDE_PROGRESS,

    /**
     * cacheを消去するボタンをタップした
     * */
    TAP_WEBVIEW_CACHE_CLEAR_BUTTON,
}
