/*
 * Builds the JSON strings reported after a location attempt: a success report for one fix, a
 * failure report that picks the tightest fix from a batch, and an error object holding only a
 * type. Both location reports add the Kalman-filtered position and its distance in metres from the
 * raw fix.
 */
package jp.dorravel.loc.torsania.app.model.gps

import android.location.Location

import com.google.gson.JsonObject

import java.util.ArrayList
import java.util.Collections
import java.util.Locale

import jp.dorravel.loc.torsania.app.util.log.AppLog
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel

object DencoGPSTextMaker {
    @JvmStatic
    fun makeSuccessMessage(location: Location, kalmanLocation: Location, acquireTime: String): String {
        val json = JsonObject()
        json.addProperty("lat", location.latitude)
        json.addProperty("lng", location.longitude)
        json.addProperty("time", location.time)
        json.addProperty("acc", location.accuracy)
        json.addProperty("speed", location.speed)
        json.addProperty("mocked", if(DencoMockLocationChecker.isMockLocationProvider(location)) "true" else "false")
        json.addProperty("acquired", acquireTime)
        json.addProperty("kalman_lat", String.format(Locale.US, "%.8f", kalmanLocation.latitude).toDouble())
        json.addProperty("kalman_lng", String.format(Locale.US, "%.8f", kalmanLocation.longitude).toDouble())
        json.addProperty("kalman_distance", String.format(Locale.US, "%.6f", location.distanceTo(kalmanLocation).toDouble()))
        return json.toString()
    }
    @JvmStatic
    fun makeNgMessage(locations: ArrayList<Location>, kalmanLocation: Location, ngMessage: String, timerStartTime: Long): String {
        if (locations.isEmpty()) {
            return makeErrorMessage("not get location")
        }
        // Sorting by descending radius then reversing gives ascending radius: radii 30, 5, 12 end
        // as 5, 12, 30, so index 0 is the 5 m fix. Among equal radii the later input comes first.
        // The caller's list is reordered.
        Collections.sort(locations, AccuracyComparator)
        Collections.reverse(locations)
        AppLog.logd(AppLogChannel.DEBUG, "GPSTracker mTimerLocations " + locations.toString())
        val json = JsonObject()
        json.addProperty("lat", locations[0].latitude)
        json.addProperty("lng", locations[0].longitude)
        json.addProperty("time", locations[0].time)
        json.addProperty("acc", locations[0].accuracy)
        json.addProperty("speed", locations[0].speed)
        json.addProperty("mocked", if(DencoMockLocationChecker.isMockLocationProvider(locations[0])) "true" else "false")
        // Whole seconds after timer start, truncated: 12500 ms gives 12. Both times must share a
        // clock.
        json.addProperty("acquired", (locations[0].time - timerStartTime) / 1000)
        json.addProperty("type", ngMessage)
        json.addProperty("kalman_lat", String.format(Locale.US, "%.8f", kalmanLocation.latitude).toDouble())
        json.addProperty("kalman_lng", String.format(Locale.US, "%.8f", kalmanLocation.longitude).toDouble())
        json.addProperty("kalman_distance", String.format(Locale.US, "%.6f", locations[0].distanceTo(kalmanLocation).toDouble()))
        return json.toString()
    }
    @JvmStatic
    fun makeErrorMessage(errorMessage: String): String {
        val json = JsonObject()
        json.addProperty("type", errorMessage)
        return json.toString()
    }
}
