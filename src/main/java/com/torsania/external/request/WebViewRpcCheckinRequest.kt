package com.torsania.external.request

import com.torsania.data.entity.LocationEntity
import kotlinx.serialization.c0.w0
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.h_2
import kotlinx.serialization.json.t
import kotlinx.serialization.w

data class WebViewRpcCheckinRequest(
    val location: LocationEntity,
): WebViewRpcRequest {
    override fun toJavascript(): String {
        // acquired repeats time and the kalman fields repeat the raw coordinates with zero
        // distance, so the page receives unfiltered values in every slot.
        val jsonData = mapOf(
            "lat" to h_2.a(location.latitude),
            "lng" to h_2.a(location.longitude),
            "time" to h_2.a(location.time),
            "acc" to h_2.a(location.accuracy),
            "speed" to h_2.a(location.speed),
            "mocked" to h_2.a(location.mocked),
            "acquired" to h_2.a(location.time),
            "kalman_lat" to h_2.a(location.latitude),
            "kalman_lng" to h_2.a(location.longitude),
            "kalman_distance" to h_2.a(0),
        )
        val formattedJson = Json.encodeToString(w.a(w0.b to t.a_4), jsonData)

        // The JSON object is passed as the second argument of emit under the 'location' event.
        return "javascript:emit('location',$formattedJson)"
    }
}
