/*
 * Serializable wrapper whose contents, null when absent from input, holds one text string.
 */
package com.torsania.external.resource.net.payloads

import kotlinx.serialization.Serializable

@Serializable
data class AgreementPayload(val contents: ContentData? = null) {
    @Serializable
    data class ContentData(val text: String)
}
