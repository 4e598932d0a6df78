/*
 * Builds a client call from raw request and response data, and adds helpers that turn a response
 * into a requested type. The factory links the request and response back to the call. It also
 * stores any body that is not a ByteReadChannel under the CustomResponse attribute. The unbound
 * call() builder always throws.
 */
package io.ktor.client.call

import io.ktor.client.HttpClient
import io.ktor.client.request.DefaultHttpRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.client.statement.DefaultHttpResponse
import io.ktor.client.statement.HttpResponse
import io.ktor.util.InternalAPI
import io.ktor.utils.io.ByteReadChannel

@InternalAPI
public fun HttpClientCall(
    client: HttpClient,
    requestData: HttpRequestData,
    responseData: HttpResponseData
): HttpClientCall = HttpClientCall(client).apply {
    request = DefaultHttpRequest(this, requestData)

    response = DefaultHttpResponse(this, responseData)

    if (responseData.body !is ByteReadChannel) {
        attributes.put(HttpClientCall.CustomResponse, responseData.body)
    }
}

/**
 * Always fails, and the message points callers to request instead.
 */
public suspend fun HttpClient.call(block: suspend HttpRequestBuilder.() -> Unit = {}): HttpClientCall =
    error("Unbound [HttpClientCall] is deprecated. Consider using [request<HttpResponse>(block)] in instead.")

public suspend inline fun <reified T> HttpResponse.receive(): T = call.receive<T>()

/**
 * Reified T lets typeInfo capture the full type, and the untyped result is cast back to T without
 * a check.
 */
@Suppress("UNCHECKED_CAST")
public suspend inline fun <reified T> HttpClientCall.receive(): T = receive(typeInfo<T>()) as T
