/*
 * Wraps a Volley request whose result is the raw NetworkResponse, handed unchanged to the listener
 * given at construction. Callers store form parameters and headers first, as a map or parsed from
 * a query string, and Volley reads them back through getParams and getHeaders. Each setter
 * replaces the stored map rather than merging, so the last call wins.
 */
package jp.dorravel.loc.torsania.app.model.auth.http

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.HashMap

import jp.dorravel.loc.torsania.app.util.log.AppLog
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel

class VolleyRequest(method: Int, url: String,
        var listener: Response.Listener<NetworkResponse>,
        errorListener: Response.ErrorListener) :
        Request<NetworkResponse>(method, url, errorListener) {

    private var params: Map<String, String> = mutableMapOf()
    private var headers: Map<String, String> = mutableMapOf()

    fun setParams(params: Map<String, String>) {
        AppLog.logd(AppLogChannel.DEBUG, "VolleyRequest.setParams:" + params.toString())
        this.params = params
    }

    /**
     * Parses a URL-encoded query such as "a=1&b=%20x&c=" into {a=1, b= x}. Pairs with no value or
     * an empty key are skipped, and a later duplicate key overwrites an earlier one. An empty
     * query leaves the current parameters untouched.
     */
    fun setParams(query: String) {
        AppLog.logd(AppLogChannel.DEBUG, "VolleyRequest.setParams:" + query)
        if (query.isNotEmpty()) {
            val queryParams = HashMap<String, String>()
            val queryPairs = query.split("&").dropLastWhile { it.isEmpty() }
            for (pair in queryPairs) {
                // Trailing empty pieces are dropped, so "c=" becomes one element and reading index
                // 1 throws into the catch below; in "a=b=c" only "b" is the value.
                val keyValuePair = pair.split("=").dropLastWhile { it.isEmpty() }.toTypedArray()

                try {
                    val key = URLDecoder.decode(keyValuePair[0], "utf-8")
                    val value = URLDecoder.decode(keyValuePair[1], "utf-8")
                    if (key.isNotEmpty()) {
                        queryParams[key] = value
                    }
                } catch (e: ArrayIndexOutOfBoundsException) {
                } catch (error: UnsupportedEncodingException) {
                    error.printStackTrace()
                }

            }
            setParams(queryParams)
        }
    }

    override fun addMarker(tag: String) {
        AppLog.logd(AppLogChannel.DEBUG, "VolleyRequest.addMarker: tag:%s",tag)
        super.addMarker(tag)
    }

    override fun getParams(): Map<String, String> {
        return params
    }

    fun setHeaders(headers: Map<String, String>) {
        AppLog.logd(AppLogChannel.DEBUG, "VolleyRequest.setHeaders:" + headers.toString())
        this.headers = headers
    }

    override fun getHeaders(): Map<String, String> {
        return headers
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<NetworkResponse> {
        AppLog.logd(AppLogChannel.DEBUG, "VolleyRequest.parseNetworkResponse")
        // Nothing is parsed; the raw response passes through with this request's cache entry.
        return Response.success(response, cacheEntry)
    }

    override fun deliverResponse(networkResponse: NetworkResponse) {
        AppLog.logd(AppLogChannel.DEBUG, "VolleyRequest.deliverResponse")
        listener.onResponse(networkResponse)
    }
}
