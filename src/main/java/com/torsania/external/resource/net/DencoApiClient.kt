/*
 * Builds a Ktor HttpClient whose whole setup is applied by ClientConfigurer. The setup installs a
 * User-Agent built from AppInfo fields and a JSON serializer based on Json.Default that the
 * caller's lambda can adjust. It also applies a caller-supplied default request config and a
 * response validator. Each response whose Date header parses updates DencoDate's server clock, and
 * response exceptions are passed to the caller's handler. The secondary constructor uses a no-op
 * default request config.
 */
package com.torsania.external.resource.net

import com.torsania.util.AppInfo
import com.torsania.util.DencoDate
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.features.HttpResponseValidator
import io.ktor.client.features.UserAgent
import io.ktor.client.features.defaultRequest
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders

class DencoApiClient(
  baseRequestBuilderConfig: HttpRequestBuilder.() -> Unit,
  jsonSerializerConfig: KotlinxSerializer.() -> Unit,
  exceptionHandler: (cause: Throwable) -> Unit
) {

  constructor(
    jsonSerializerConfig: KotlinxSerializer.() -> Unit,
    exceptionHandler: (cause: Throwable) -> Unit
  ) : this(
    baseRequestBuilderConfig = DefaultRequestConfig,
    jsonSerializerConfig = jsonSerializerConfig,
    exceptionHandler = exceptionHandler
  )

  /**
   * The three caller lambdas are captured here and applied once, when config builds the client
   * from the factory's instance.
   */
  val client: HttpClient = HttpClientFactory.create().config(
    ClientConfigurer(
      jsonSerializerConfig = jsonSerializerConfig,
      baseRequestBuilderConfig = baseRequestBuilderConfig,
      exceptionHandler = exceptionHandler
    )
  )

  // Leaves the base request unchanged.
  private object DefaultRequestConfig : (HttpRequestBuilder) -> Unit {
    override fun invoke(requestBuilder: HttpRequestBuilder) {
    }
  }

  private class ClientConfigurer(
    private val jsonSerializerConfig: KotlinxSerializer.() -> Unit,
    private val baseRequestBuilderConfig: HttpRequestBuilder.() -> Unit,
    private val exceptionHandler: (cause: Throwable) -> Unit
  ) : (HttpClientConfig<*>) -> Unit {

    private object UserAgentConfig : (UserAgent.Config) -> Unit {
      override fun invoke(config: UserAgent.Config) {
        // The agent has the form DencoNativeClient/versionName/versionCode (platform osVersion;
        // deviceModel Build/buildId).
        val agent = buildString {
          append("DencoNativeClient")
          append("/${AppInfo.versionName}")
          append("/${AppInfo.versionCode}")
          append(" (${AppInfo.platform.displayName} ${AppInfo.osVersion}")
          append("; ${AppInfo.deviceModel} Build/${AppInfo.buildId})")
        }
        config.agent = agent
      }
    }

    override fun invoke(config: HttpClientConfig<*>) = config.run {
      install(UserAgent, UserAgentConfig)
      install(JsonFeature) {
        // The caller's config runs through also after construction, so it can override anything
        // set up from Json.Default.
        val dencoJson = KotlinxSerializer(
          json = kotlinx.serialization.json.Json.Default,
        ).also(jsonSerializerConfig)
        serializer = dencoJson
      }
      defaultRequest(baseRequestBuilderConfig)
      HttpResponseValidator {
        this.validateResponse { response: HttpResponse ->
          val dateHeader: String? = response.headers[HttpHeaders.Date]
          // A response without a Date header leaves the server clock unchanged.
          if (dateHeader != null) {
            val serverClock: DencoDate? = DencoDate.parse(dateHeader)
            // An unparseable Date value gives null, so a malformed header is skipped rather than
            // resetting the clock.
            if (serverClock != null) {
              DencoDate.updateServerClock(serverClock)
            }
          }
        }
        this.handleResponseException { cause: Throwable ->
          exceptionHandler(cause)
        }
      }
    }
  }
}
