/*
 * Turns a location fix into a javascript: URL string that calls emit with the event 'location' and
 * a JSON object built from the fix.
 */
package com.torsania.external.request

import com.torsania.data.entity.LocationEntity
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

data class WebViewRpcCheckinRequest(
    val location: LocationEntity,
): WebViewRpcRequest {
    override fun toJavascript(): String {
        // The acquired and kalman_* fields repeat the raw time and coordinates, and
        // kalman_distance is always 0.
        val jsonData = mapOf(
            "lat" to JsonPrimitive(location.latitude),
            "lng" to JsonPrimitive(location.longitude),
            "time" to JsonPrimitive(location.time),
            "acc" to JsonPrimitive(location.accuracy),
            "speed" to JsonPrimitive(location.speed),
            "mocked" to JsonPrimitive(location.mocked),
            "acquired" to JsonPrimitive(location.time),
            "kalman_lat" to JsonPrimitive(location.latitude),
            "kalman_lng" to JsonPrimitive(location.longitude),
            "kalman_distance" to JsonPrimitive(0),
        )
        // Every value is a JsonElement so one map serializer can encode all of them, and the keys
        // keep their insertion order.
        val formattedJson = Json.encodeToString(MapSerializer(String.serializer(), JsonElement.serializer()), jsonData)

        return "javascript:emit('location',$formattedJson)"
    }
}
