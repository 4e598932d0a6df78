/*
 * Ranks location fixes by their accuracy radius for the report builder.
 */
package jp.dorravel.loc.torsania.app.model.gps

import android.location.Location

// Orders locations by descending accuracy radius
internal object AccuracyComparator : Comparator<Location> {
    override fun compare(lhs: Location, rhs: Location): Int = compareAccuracy(lhs, rhs)
    fun compareAccuracy(lhs: Location, rhs: Location): Int {
        // Arguments are swapped, so a 20 m fix sorts before a 5 m one.
        return rhs.accuracy.compareTo(lhs.accuracy)
    }
}
