/*
 * Creates Volley request builders that already carry authorization headers. create makes a new
 * VolleyRequestBuilder and passes it to initBuilder. initBuilder loads AuthInfo, calls update and
 * then save, and puts the headers from ProjectHeader.getAuthorizeHeaders.
 */
package jp.dorravel.loc.torsania.app.webkit.client

import android.content.Context

import jp.dorravel.loc.torsania.app.info.AuthInfo
import jp.dorravel.loc.torsania.app.util.log.AppLog
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel

class ProjectRequestBuilderFactory: VolleyRequestBuilderFactory {

    protected val context: Context

    constructor(context: Context): super(context) {
        this.context = context
    }

    protected fun initBuilder(requestBuilder: VolleyRequestBuilder) {
        AppLog.logd(AppLogChannel.DEBUG, "------[PurchaseLog]--------->>>> YogaRequestBuilderFactory.initBuilder")
        // update runs before save and before the headers are built, so the stored values and the
        // sent headers both reflect whatever update changed, on every request.
        val authInfo = AuthInfo.load(this.context)
        authInfo.update()
        authInfo.save()
        requestBuilder.putHeaders(ProjectHeader.getAuthorizeHeaders(authInfo, this.context))
    }

    private fun debugLogHeaders(headers: Map<String, String>) {
        headers.apply {
            forEach {
                AppLog.logd(AppLogChannel.DEBUG, "[PurchaseLog] t   %s: %s", it.key, it.value)
            }
        }
    }

    override fun create(): VolleyRequestBuilder {
        val requestBuilder = VolleyRequestBuilder()
        initBuilder(requestBuilder)
        return requestBuilder
    }
}
