/*
 * Turns a queued request into a blocking Future. Both Volley callbacks are one RequestFuture, so
 * either success or failure completes it. get waits on it, logs the response through the inherited
 * listener methods, and then converts it with the subclass's convertResponse.
 */
package jp.dorravel.loc.torsania.app.model.auth.http

import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.jvm.Synchronized

abstract class VolleyFuture<Result> : VolleyListener(), Future<Result> {
    /**
     * Shared by toListener and toErrorListener. cancel, isCancelled, isDone and get all delegate
     * to it.
     */
    private val future: RequestFuture<NetworkResponse> = RequestFuture.newFuture()
    @Synchronized
    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        return future.cancel(mayInterruptIfRunning)
    }

    override fun isCancelled(): Boolean {
        return future.isCancelled
    }

    override fun isDone(): Boolean {
        return future.isDone
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    override fun get(): Result? {
        return try {
            proxyResponse(future.get())
        } catch (e: ExecutionException) {
            // A failed request surfaces here. Its cause is logged as a redirect or an error, and
            // the exception is then rethrown to the caller.
            onErrorResponse(e.cause as VolleyError)
            throw e
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    override fun get(timeout: Long, unit: TimeUnit): Result? {
        return try {
            proxyResponse(future[timeout, unit])
        } catch (e: ExecutionException) {
            onErrorResponse(e.cause as VolleyError)
            throw e
        }
    }

    /**
     * Logs the response first, so the log shows each response even if conversion fails.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    private fun proxyResponse(response: NetworkResponse): Result? {
        onResponse(response)
        return convertResponse(response)
    }

    abstract fun convertResponse(response: NetworkResponse): Result?
    override fun toListener(): RequestFuture<NetworkResponse> {
        return future
    }

    override fun toErrorListener(): RequestFuture<NetworkResponse> {
        return future
    }
}
