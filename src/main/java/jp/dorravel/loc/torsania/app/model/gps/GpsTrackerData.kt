package jp.dorravel.loc.torsania.app.model.gps

/**
 * The limits of the check-in in progress: accuracy in metres, timeout and fix age in seconds, and
 * the largest distance in metres from the filtered position.
 */
class GpsTrackerData {
    var accuracy: Int = LocationConfig.defaultAccuracy()
    var timeout: Int = LocationConfig.defaultTimeout()
    var seconds: Int = 0
    var kalmanDistance: Double = 0.0
}
