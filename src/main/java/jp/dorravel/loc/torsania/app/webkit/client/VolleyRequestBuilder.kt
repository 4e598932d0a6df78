/*
 * Gathers one request's settings through setters that each return the builder, so calls chain,
 * then turns them into a Volley StringRequest, InputStreamRequest or ImageRequest. Each create
 * method copies the headers (and, except for images, the body parameters) into new HashMaps when
 * it is called. Later changes to the builder therefore do not reach requests already made, and one
 * builder can make several. Every create method calls url() before building, so a null or empty
 * URL throws VolleyRequestBuildException and no request is made.
 */
package jp.dorravel.loc.torsania.app.webkit.client

import android.graphics.Bitmap
import android.widget.ImageView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.ImageRequest
import com.android.volley.toolbox.StringRequest
import java.io.InputStream

/**
 * Collects the URL, method (GET unless set), headers and body parameters of one request, then
 * makes the Volley request. A request without a URL cannot be made.
 */
class VolleyRequestBuilder {

    private var urlBase: String? = null
    private var method = Request.Method.GET
    // A HashMap, since callers add to the map that getHeaders returns (ProjectHeader).
    private val headers = HashMap<String, String>()
    private val bodyParams = HashMap<String, String>()
    /**
     * Zero on either side is Volley's value for no limit when decoding, so an image keeps its size
     * on that side unless a maximum is set.
     */
    private var maxImageWidth = 0
    private var maxImageHeight = 0
    private var imageDecodeConfig = Bitmap.Config.ARGB_8888

    fun setUrlBase(url: String): VolleyRequestBuilder {
        urlBase = url
        return this
    }

    fun setMethod(method: Int): VolleyRequestBuilder {
        this.method = method
        return this
    }

    fun putHeaders(headers: Map<String, String>): VolleyRequestBuilder {
        // Merges into the existing map: a key already present takes the new value, and the other
        // keys stay.
        this.headers.putAll(headers)
        return this
    }

    /**
     * Hands out the builder's own map, so what is added to it goes into every request created
     * afterwards but not into ones already created, which hold copies.
     */
    fun getHeaders(): Map<String, String> = headers

    fun putBodyParam(key: String, value: String): VolleyRequestBuilder {
        bodyParams[key] = value
        return this
    }

    fun setMaxImageWidth(width: Int): VolleyRequestBuilder {
        maxImageWidth = width
        return this
    }

    fun setMaxImageHeight(height: Int): VolleyRequestBuilder {
        maxImageHeight = height
        return this
    }

    fun setImageDecodeConfig(config: Bitmap.Config): VolleyRequestBuilder {
        imageDecodeConfig = config
        return this
    }

    @Throws(VolleyRequestBuildException::class)
    fun createStringRequest(listener: Response.Listener<String>, errorListener: Response.ErrorListener?): StringRequest {
        // The local copies shadow the fields, so the anonymous request's overrides return this
        // snapshot rather than the builder's live maps.
        val headers = HashMap(headers)
        val params = HashMap(bodyParams)
        return object : StringRequest(method, url(), listener, errorListener) {
            override fun getHeaders(): Map<String, String> = headers
            override fun getParams(): Map<String, String> = params
        }
    }

    @Throws(VolleyRequestBuildException::class)
    fun createInputStreamRequest(listener: Response.Listener<InputStream>, errorListener: Response.ErrorListener?): InputStreamRequest {
        // url() runs among the arguments, so a missing URL throws before the request object
        // exists.
        return InputStreamRequest(method, url(), listener, errorListener, HashMap(headers), HashMap(bodyParams))
    }

    @Throws(VolleyRequestBuildException::class)
    fun createImageRequest(listener: Response.Listener<Bitmap>, errorListener: Response.ErrorListener?): ImageRequest {
        val headers = HashMap(headers)
        // This ImageRequest constructor takes no method, and the body parameters are not passed,
        // so setMethod and putBodyParam have no effect on image requests; CENTER_INSIDE fits the
        // decoded image inside the maximums, keeping its aspect ratio.
        return object : ImageRequest(url(), listener, maxImageWidth, maxImageHeight,
            ImageView.ScaleType.CENTER_INSIDE, imageDecodeConfig, errorListener) {
            override fun getHeaders(): Map<String, String> = headers
        }
    }

    /**
     * takeIf turns an empty string into null, so an empty URL fails the same way as one never set.
     */
    private fun url(): String = urlBase?.takeIf { it.isNotEmpty() }
        ?: throw VolleyRequestBuildException("the request has no URL")
}
