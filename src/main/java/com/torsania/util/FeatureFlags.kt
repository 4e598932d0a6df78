/*
 * Reports geolocation as enabled in every case; nothing here changes that.
 */
package com.torsania.util

class FeatureFlags {
    fun isGeoLocationEnabled(): Boolean = true

    companion object {
        val instance = FeatureFlags()
    }
}
