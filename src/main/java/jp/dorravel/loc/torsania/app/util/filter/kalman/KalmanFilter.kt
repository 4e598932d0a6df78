package jp.dorravel.loc.torsania.app.util.filter.kalman

/**
 * Smooths a track of latitude/longitude fixes with a one-state Kalman filter per axis.
 *
 * The position is taken to drift by about [metresPerSecond] each second, so the uncertainty grows
 * by metresPerSecond² × dt between fixes; each fix is trusted to [FIX_ACCURACY_METRES]. The first
 * fix is taken as it is. Until then latitude() and longitude() are 0.
 */
class KalmanFilter(private val metresPerSecond: Double) {

    private var latitude = 0.0
    private var longitude = 0.0
    // Variance of the estimate in m²; negative until the first fix.
    private var variance = -1.0

    fun update(lat: Double, lng: Double, dtSeconds: Double) {
        if (variance < 0) {
            latitude = lat
            longitude = lng
            variance = FIX_VARIANCE
            return
        }
        // Predict: the position may have moved since the last fix.
        variance += Math.abs(dtSeconds) * metresPerSecond * metresPerSecond
        // Correct: move toward the fix by the gain, which is near 1 after a long gap.
        val gain = variance / (variance + FIX_VARIANCE)
        latitude += gain * (lat - latitude)
        longitude += gain * (lng - longitude)
        variance *= 1 - gain
    }

    fun latitude(): Double = latitude

    fun longitude(): Double = longitude

    companion object {
        private const val FIX_ACCURACY_METRES = 10.0
        private const val FIX_VARIANCE = FIX_ACCURACY_METRES * FIX_ACCURACY_METRES
    }
}
