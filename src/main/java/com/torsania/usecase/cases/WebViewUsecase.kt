/*
 * Drives web view behaviour by updating ServiceLocator.systemState from background coroutines, and
 * each public method returns its Job. runWithReloadDisabled runs the block and then clears the
 * reload flag. enableReloadWebView sets the flag.
 */
package com.torsania.usecase.cases

import com.torsania.di.ServiceLocator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WebViewUsecase{

    /**
     * Webリロードを防ぐ
     */
    private fun disableReloadWebView(): Job {
        return changeIsReloadWebView(false)
    }

    /**
     * [block] を実行し、その後Webリロードを防ぐ
     */
    fun runWithReloadDisabled(block: () -> (Unit)) {
        try {
            block()
        } finally {
            // This sits in finally, so reload is disabled even when block throws. The update is
            // launched and not awaited, so it may land after this method returns.
            this.disableReloadWebView()
        }
    }

    /**
     * Webリロードを行う
     */
    fun enableReloadWebView(): Job {
        return changeIsReloadWebView(true)
    }

    /**
     * Webリロード要否フラグを更新
     */
    private fun changeIsReloadWebView(isReloadWebView: Boolean): Job {
        return GlobalScope.launch {
            ServiceLocator.systemState.updateIsReloadWebView(isReloadWebView)
        }
    }
    /**
     * 外部ブラウザ表示
     * 指定のリンクを外部ブラウザで開きます
     * [それ以外][otherwiseUrl] 外部ブラウザで端末ブラウザで起動できないURLの時に開きます
     */
    fun externalUrl(primary: String, otherwiseUrl: String?): Job {
        return GlobalScope.launch {
            // otherwiseUrl may be null and is passed on unchanged.
            ServiceLocator.systemState.openExternalUrl(primary, otherwiseUrl)
        }
    }

    /**
     * Webディープリンクを設定する
     */
    fun setWebDeeplink(path: String): Job {
        return GlobalScope.launch {
            ServiceLocator.systemState.updateWebDeeplink(path)
        }
    }
}
