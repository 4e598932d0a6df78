/*
 * Runs a batch of URLs in parallel and reports once. load sets a countdown to the URL count and
 * queues one GET per URL. Every answer, good or bad, goes through onEnd, which folds failures into
 * isError and tells the listener when the count reaches zero.
 */
package jp.dorravel.loc.torsania.app.model.api

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import jp.dorravel.loc.torsania.app.model.network.NetworkQueue
import jp.dorravel.loc.torsania.app.util.log.AppLog
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel

/**
 * Calls the start-up APIs (maintenance, app version) together and keeps their answers for
 * MaintenanceChecker and ForceUpdateCheck. After cancel, the listener hears nothing more.
 */
class ApiLoader {
    private var listener: ApiLoadListener? = null
    /**
     * The identity hash makes the tag unique to each loader, so cancel drops only this loader's
     * requests.
     */
    private val tag = "api_loader_" + System.identityHashCode(this)
    private var pending = 0
    private var isError = false

    fun setListener(listener: ApiLoadListener) {
        this.listener = listener
    }

    fun load(urls: Array<String>) {
        // With an empty array nothing is queued, and the listener is never told.
        pending = urls.size
        isError = false
        for (url in urls) {
            NetworkQueue.add(StringRequest(Request.Method.GET, url,
                Response.Listener { body -> onLoaded(url, body) },
                Response.ErrorListener { error ->
                    AppLog.logd(AppLogChannel.ERROR, "ApiLoader: %s failed: %s", url, error.toString())
                    onEnd(true)
                }), tag)
        }
    }

    fun cancel() {
        listener = null
        NetworkQueue.cancelAll(tag)
    }

    private fun onLoaded(url: String, body: String) {
        // An answer that cannot be read counts as a failure.
        val saved = when {
            // A URL that contains neither path counts as read successfully.
            url.contains(MaintenanceChecker.PATH) -> MaintenanceChecker.saveResponse(body)
            url.contains(ForceUpdateCheck.PATH) -> ForceUpdateCheck.saveResponse(body)
            else -> true
        }
        onEnd(!saved)
    }

    private fun onEnd(failed: Boolean) {
        isError = isError || failed
        // With two URLs where the first fails and the second succeeds, pending goes from 2 to 1
        // with isError set, then to 0, and the listener gets true.
        pending--
        if (pending == 0) {
            listener?.onEndDownload(isError)
        }
    }
}
