/*
 * Decodes a response body as UTF-8 and has Gson parse it into a map, where nested objects become
 * maps and JSON numbers become Double.
 */
package jp.dorravel.loc.torsania.app.model.auth.http.toolkit

import com.android.volley.NetworkResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.concurrent.ExecutionException

import jp.dorravel.loc.torsania.app.model.auth.http.VolleyFuture

import kotlin.text.Charsets

class VolleyFutureJson : VolleyFuture<Map<String, Any>>() {
    override fun convertResponse(response: NetworkResponse): Map<String, Any> {
        val gson = Gson()
        val typeToken = object : TypeToken<Map<String, Any>>() {}.type
        val dataStr: String? = response.data?.let { String(it, Charsets.UTF_8) }
        return gson.fromJson(dataStr, typeToken)
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    override fun get(): Map<String, Any> {
        // The !! turns a null result from the base future into a NullPointerException.
        return super.get()!!
    }

}
