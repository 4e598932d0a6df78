/*
 * Posts purchase data as a form to a fixed purchase path on the environment's app entry URL. It
 * then wraps the message from the reply in a PurchaseEntity. The HTTP client comes from
 * HttpClientFactory with the default header callback.
 */
package com.torsania.adapter.gateways

import com.torsania.data.entity.EnvironmentEntity
import com.torsania.data.entity.PurchaseEntity
import com.torsania.external.resource.net.DencoApiClient
import com.torsania.external.resource.payloads.PurchasePayload
import com.torsania.util.Logger
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.post
import io.ktor.http.Parameters
import io.ktor.http.Url

class PurchaseGateway(env: EnvironmentEntity) : com.torsania.gateway.PurchaseGateway {

    private val httpClient: DencoApiClient = HttpClientFactory.createHttpClientWithDefaults(PurchaseGateway.DefaultSerializerConfig::configure)

    object DefaultSerializerConfig {
        fun configure(config: KotlinxSerializer) {
        }
    }

    /**
     * copy keeps the scheme, host and port of env.appEntry and replaces only the encoded path.
     */
    private val APP_ENTRY: Url = env.appEntry.copy(encodedPath = "/api/payment/android/purchase")

    override suspend fun postPurchase(purchaseData: String): PurchaseEntity {
        Logger.log("" + APP_ENTRY)

        val primary = httpClient.client
        // The response is decoded into PurchasePayload through the client's JSON setup.
        val payload = primary.post<PurchasePayload>(APP_ENTRY) {
            body = FormDataContent(Parameters.build {
                // The form carries two fields, the raw purchase data and a fixed flag of "1".
                append("purchase_data", purchaseData)
                append("no_decrypt_fg", "1")
            })
        }

        return PurchaseEntity(payload.message)
    }
}
