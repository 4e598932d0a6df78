package jp.dorravel.loc.torsania.app.model.auth.http

import com.android.volley.ExecutorDelivery
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HttpStack
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache

import java.util.HashMap

import jp.dorravel.loc.torsania.app.model.server.WorkerPool
import jp.dorravel.loc.torsania.app.util.log.AppLog
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel

/**
 * Builds one RequestQueue per instance on first use, with NoCache, so no response is reused
 * between requests.
 */
class VolleyClient {
    /**
     * Four network dispatcher threads. Separately, a four-thread worker pool whose queue holds 64
     * items delivers the responses.
     */
    private val THREAD_POOL_SIZE = 4
    private val WORKER_POOL_SIZE = 4
    private val WORKER_QUEUE_SIZE = 64
    private var queueCache: RequestQueue? = null
    private fun getRequestQueue(): RequestQueue {
        // Reached only through the lazy queue property, so startRequestQueue runs once per
        // instance.
        val requestQueue = queueCache ?: startRequestQueue()
        queueCache = requestQueue
        return requestQueue
    }

    private fun startRequestQueue(): RequestQueue {
        val queue: RequestQueue
        val stack: HttpStack

        // Hurlstackは API9(Android2.3)以上で利用可能 (every version this app runs on)
        stack = HurlStack()
        // レスポンスの配信はワーカープール経由で行う
        val workpool = WorkerPool(WORKER_POOL_SIZE, WORKER_QUEUE_SIZE)
        // The ExecutorDelivery hands every callback to WorkerPool rather than to the main looper
        // that Volley uses by default, so listeners run on pool threads.
        queue = RequestQueue(
            NoCache(), BasicNetwork(stack), THREAD_POOL_SIZE,
            ExecutorDelivery { runnable -> workpool.addQueue(runnable) })
        queue.start()
        // The worker pool starts after the queue. Deliveries queued in between wait in WorkerPool.
        workpool.start()
        return queue
    }

    /**
     * クエリやキーなしバージョン(make)
     * @param url url (required)
     * @param handler volley listener
     */
    fun get(url: String, handler: VolleyListener) {
        get(url, "", handler)
    }

    /**
     * Getメソッド(String) バージョン(make)
     * @param url url (required)
     * @param query query (required)
     * @param handler volley listener
     */
    fun get(url: String, query: String, handler: VolleyListener) {
        get(url, query, HashMap(), handler)
    }

    /**
     * Getメソッド(String) バージョン(make)
     * @param url url (required)
     * @param query query (required)
     * @param additionalHeaders header (map)
     * @param handler volley listener
     */
    fun get(
        url: String, query: String, additionalHeaders: Map<String, String>,
        handler: VolleyListener
    ) {
        // The query is logged in full and "?" is printed even when the query is empty.
        AppLog.logd(AppLogChannel.DEBUG, "VolleyClient.get:$url?$query")
        request(
            Request.Method.GET,
            // A GET has no body, so the query goes into the URL.
            if (query.isEmpty()) url else "$url?$query",
            query,
            additionalHeaders,
            handler
        )
    }

    /**
     * クエリやキーなしバージョン(make)
     * @param url url (required)
     * @param handler volley listener
     */
    fun post(url: String, handler: VolleyListener) {
        post(url, "", handler)
    }

    /**
     * Postメソッド(String) バージョン(make)
     * @param url url (required)
     * @param query query (required)
     * @param handler volley listener
     */
    fun post(url: String, query: String, handler: VolleyListener) {
        post(url, query, HashMap(), handler)
    }

    /**
     * Postメソッド(String) バージョン(make)
     * @param url url (required)
     * @param query query (required)
     * @param additionalHeaders headers(Map)
     * @param handler volley listener
     */
    fun post(
        url: String,
        query: String,
        additionalHeaders: Map<String, String>,
        handler: VolleyListener
    ) {
        AppLog.logd(AppLogChannel.DEBUG, "VolleyClient.post:$url?$query")
        request(
            Request.Method.POST,
            url,
            query,
            additionalHeaders,
            handler
        )
    }

    private fun request(
        method: Int,
        url: String,
        query: String,
        additionalHeaders: Map<String, String>,
        listener: VolleyListener
    ) {
        // The same listener supplies both callbacks. onRequest runs before add, so url is set
        // before any callback logs it.
        val req = VolleyRequest(method, url, listener.toListener(), listener.toErrorListener())
        req.setParams(query)
        req.setHeaders(additionalHeaders)
        listener.onRequest(req)
        queue?.add(req)
    }

    fun post(
        url: String,
        query: Map<String, String>,
        additionalHeaders: Map<String, String>,
        handler: VolleyListener
    ) {
        AppLog.logd(AppLogChannel.DEBUG, "VolleyClient.post:$url")
        // This overload sends the map as form parameters.
        request(
            Request.Method.POST,
            url,
            query,
            additionalHeaders,
            handler
        )
    }

    private fun request(
        method: Int,
        url: String,
        query: Map<String, String>,
        additionalHeaders: Map<String, String>,
        listener: VolleyListener
    ) {
        val req = VolleyRequest(method, url, listener.toListener(), listener.toErrorListener())
        req.setParams(query)
        req.setHeaders(additionalHeaders)
        listener.onRequest(req)
        queue?.add(req)
    }

    /**
     * lazy is synchronized by default, so concurrent first calls still create a single queue.
     */
    private val queue: RequestQueue? by lazy { getRequestQueue() }
}
