/*
 * Logs each stage of a Volley request. VolleyClient calls onRequest before it queues the request,
 * and this records the URL used in the later log lines. toListener and toErrorListener wrap this
 * object in Volley callbacks. These send successes to onResponse and failures to onErrorResponse,
 * which logs 301 and 302 responses as redirects and logs everything else as an error. VolleyFuture
 * overrides both callbacks.
 */
package jp.dorravel.loc.torsania.app.model.auth.http

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError

import jp.dorravel.loc.torsania.app.util.log.AppLog
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel

abstract class VolleyListener {
    /**
     * Null until onRequest runs; onError prints "(none)" while it is still unset.
     */
    protected var url: String? = null

    fun onRequest(request: VolleyRequest) {
        url = request.url
        AppLog.logd(AppLogChannel.DEBUG, "VolleyListener.onRequest:$url")
    }

    fun onResponse(response: NetworkResponse) {
        AppLog.logd(AppLogChannel.DEBUG, "VolleyListener.onResponse:" + response.statusCode + " " + url)
    }

    fun onError(error: VolleyError) {
        // An error without a network response has no status code, so "(none)" is logged in its
        // place.
        val statusCode = error.networkResponse?.statusCode ?: "(none)"
        val url = url ?: "(none)"
        val errorMessage = error.message

        AppLog.logd(AppLogChannel.DEBUG, "VolleyListener.onError:$statusCode url : $url errorMessage : $errorMessage")
    }

    fun onRedirect(response: NetworkResponse) {
        AppLog.logd(
            AppLogChannel.DEBUG, "VolleyListener.onRedirect:" + response.statusCode + " " + url
                    + " => " + response.headers?.get("Location")
        )
    }

    fun onErrorResponse(error: VolleyError) {
        val response = error.networkResponse
        // Only a 301 or 302 that has a response counts as a redirect. A 404, or an error with no
        // response, goes to onError.
        if (response != null && (response.statusCode == 301 || response.statusCode == 302)) {
            onRedirect(response)
        } else onError(error)
    }

    open fun toListener(): Response.Listener<NetworkResponse> {
        return object : Response.Listener<NetworkResponse> {
            override fun onResponse(response: NetworkResponse) {
                AppLog.logd(AppLogChannel.DEBUG, "VolleyListener.Listener.onResponse")
                this@VolleyListener.onResponse(response)
            }
        }
    }

    open fun toErrorListener(): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                AppLog.logd(AppLogChannel.DEBUG, "VolleyListener.ErrorListener.onErrorResponse")
                this@VolleyListener.onErrorResponse(error)
            }
        }
    }
}
