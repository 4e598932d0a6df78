package jp.dorravel.loc.torsania.app.model.network

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache

/**
 * One Volley queue for the process, started on first use. Responses are delivered on the main
 * thread (Volley's default), since the callers touch views in their listeners; nothing is cached.
 */
object NetworkQueue {
    private val queue: RequestQueue by lazy {
        RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() }
    }

    /**
     * Starts the queue at application start, ahead of the first request.
     */
    @JvmStatic
    fun init(context: Context) {
        queue
    }

    @JvmStatic
    fun add(request: Request<*>) {
        queue.add(request)
    }

    /**
     * Queues the request under the tag that cancelAll takes.
     */
    @JvmStatic
    fun add(request: Request<*>, tag: String) {
        request.tag = tag
        queue.add(request)
    }

    @JvmStatic
    fun cancelAll(tag: String) {
        queue.cancelAll(tag)
    }
}
