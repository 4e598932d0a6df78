/*
 * Volley request whose parsed result is the raw response body wrapped in an in-memory stream,
 * which is then delivered to the listener. The caller's headers and form parameters are handed to
 * Volley unchanged.
 */
package jp.dorravel.loc.torsania.app.webkit.client

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Hands the response body over as a stream, for binary files such as fonts.
 */
class InputStreamRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<InputStream>,
    errorListener: Response.ErrorListener?,
    private val headers: Map<String, String>,
    private val params: Map<String, String>
) : Request<InputStream>(method, url, errorListener) {

    override fun getHeaders(): Map<String, String> = headers

    override fun getParams(): Map<String, String> = params

    override fun parseNetworkResponse(response: NetworkResponse): Response<InputStream> {
        // A response without data yields an empty stream rather than null; the parsed cache
        // headers let Volley's cache keep the entry.
        return Response.success(ByteArrayInputStream(response.data ?: ByteArray(0)),
            HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: InputStream) {
        listener.onResponse(response)
    }
}
