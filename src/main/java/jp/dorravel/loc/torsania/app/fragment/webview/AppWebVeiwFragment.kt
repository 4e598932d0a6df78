/*
 * Base for web view fragments. It holds the shared load flags and the error page URL, declares the
 * view operations that subclasses implement, and saves the FCM token.
 */
package jp.dorravel.loc.torsania.app.fragment.webview

import android.content.Context
import com.google.firebase.iid.FirebaseInstanceId
import jp.dorravel.loc.torsania.app.fragment.AppBaseFragment
import jp.dorravel.loc.torsania.app.model.fcm.FcmTokenStore

abstract class AppWebVeiwFragment : AppBaseFragment() {

    var mIsPageLoading = false
    /**
     * Returns early when FcmTokenStore reports the token as registered. A null token from
     * FirebaseInstanceId is not saved.
     */
    protected fun registerFcmToken(context: Context) {
        if (FcmTokenStore.isTokenRegistered(context)) return
        val token = FirebaseInstanceId.getInstance().token
        if (token != null) {
            FcmTokenStore.saveToken(token, context)
        }
    }

    var mIsFirstLoad = false
    val ERROR_PAGE_URL = "file:///android_asset/html/error.html"
    abstract fun loadUnHashFragmentedPath(url: String)
    abstract fun loadJsView(url: String)
    abstract fun notificationToJS(type: String, param: String)
    abstract fun clearCache(isReload: Boolean)
    abstract fun showView()
    abstract fun showProgress()
    abstract fun hideProgress()

}
