/*
 * Holds five mutable strings; none has a default, so decoding fails when any key is absent.
 */
package com.torsania.external.resource.payloads

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Four properties are renamed, so the serialized key app_entry fills appEntry; name keeps its own
 * key.
 */
@Serializable
data class EnvironmentPayload(var name: String,
                              @SerialName("app_entry") var appEntry: String,
                              @SerialName("static_entry") var staticEntry: String,
                              @SerialName("bonds_entry") var bondsEntry: String,
                              @SerialName("site_entry") var siteEntry: String)
