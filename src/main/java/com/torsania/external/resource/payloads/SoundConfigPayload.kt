/*
 * Serializable audio settings; JSON keys are the camelCase property names, since nothing uses
 * @SerialName.
 */
package com.torsania.external.resource.payloads

import kotlinx.serialization.Serializable

@Serializable
data class SoundConfigPayload(
    val bgmVolume: Float,
    val seVolume: Float,
    val voiceVolume: Float,
    val mute: Boolean,
)
