/*
 * Builds network clients and Android stores from the shared AppSession singleton. The network
 * factories differ only in what they pass on: createHttpClientWithDefaults adds the HeadersConfig
 * request callback, createHttpClient leaves it out, and createTokenClient builds a BondsApi with a
 * token. All three pass the same error callback, which sends each throwable to a new
 * ErrorReporter. The store factories read the context from AppSession's context reference:
 * createFileStore throws when no context is held, while the preference, Twitter and sound stores
 * return null.
 */
package com.torsania.adapter.gateways

import com.torsania.headers.AppSession
import com.torsania.headers.RequestHeaders
import com.torsania.external.resource.file.FileStorage
import com.torsania.external.resource.net.BondsApi
import com.torsania.external.resource.net.DencoApiClient
import com.torsania.external.resource.platform.GeoLocation
import com.torsania.storage.DefaultPreferences
import com.torsania.storage.SoundConfigStore
import com.torsania.storage.TwitterPreferences
import com.torsania.controller.ErrorReporter
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header

object HttpClientFactory {

    /**
     * Bound once and shared by every client factory here, so each client gets the same error
     * callback.
     */
    private val logErrorHandler: (Throwable) -> Unit = (ErrorLogger::log)

    /**
     * Uses the DencoApiClient constructor without the HeadersConfig callback, unlike
     * createHttpClientWithDefaults.
     */
    fun createHttpClient(jsonSerializerConfig: (KotlinxSerializer) -> Unit) = DencoApiClient(
        jsonSerializerConfig,
        logErrorHandler
    )

    object NoopSerializerConfig {
        fun configure(config: KotlinxSerializer) {
        }
    }

    object HeadersConfig {
        fun configure(config: HttpRequestBuilder) {
            // The header map is rebuilt each time configure runs, and each entry is added with
            // header(), which appends rather than replaces.
            RequestHeaders.buildHeaders().forEach {
                config.header(it.key, it.value)
            }
        }
    }

    object ErrorLogger {
        fun log(cause: Throwable) {
            // Each error builds a new ErrorReporter instead of reusing one.
            ErrorReporter().report(cause)
        }
    }

    fun createFileStore(): FileStorage {
        val applicationContexts = AppSession.getInstance()
        // The !! throws NullPointerException when AppSession holds no context, whereas the
        // factories below return null.
        val activeContext = applicationContexts.getContextRef().get()!!
        val filesDirs = activeContext.filesDir.toString()
        val cacheDirs = activeContext.cacheDir.toString()
        return FileStorage(
            filesDirs, cacheDirs
        )
    }

    fun createPreferenceStore(): DefaultPreferences? {
        val applicationContexts = AppSession.getInstance()
        val activeContext = applicationContexts.getContextRef().get()
        if (activeContext != null) {
            return DefaultPreferences(activeContext)
        }
        return null
    }

    fun createGeoLocation(): GeoLocation {
        return AppSession.getInstance().geoLocation
    }

    fun createTwitterPreferences(): TwitterPreferences? {
        val applicationContexts = AppSession.getInstance()
        val activeContext = applicationContexts.getContextRef().get()
        if (activeContext != null) {
            return TwitterPreferences(
                activeContext
            )
        }
        return null
    }

    fun createSoundConfigStore(): SoundConfigStore? {
        val applicationContexts = AppSession.getInstance()
        val activeContext = applicationContexts.getContextRef().get()
        if (activeContext != null) {
            return SoundConfigStore(
                activeContext
            )
        }
        return null
    }

    fun createHttpClientWithDefaults(
        jsonSerializerConfig: (KotlinxSerializer) -> Unit = NoopSerializerConfig::configure
    ): DencoApiClient {
        return DencoApiClient(
            HeadersConfig::configure,
            jsonSerializerConfig,
            logErrorHandler
        )
    }

    /**
     * Builds a BondsApi instead of a DencoApiClient; it carries the given token and passes no
     * HeadersConfig callback.
     */
    fun createTokenClient(
        token: String,
        jsonSerializerConfig: (KotlinxSerializer) -> Unit
    ) = BondsApi(
        token,
        jsonSerializerConfig,
        logErrorHandler
    )
}
