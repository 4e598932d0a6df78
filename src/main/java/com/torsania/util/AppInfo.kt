/*
 * Holds build and device details in one process-wide object; configure sets them all together, and
 * they are read-only from outside. Until configure runs, the strings are empty, versionCode is 0
 * and isDevelopment is false, and AppVersion.isValid and DencoAdvertisementTracker.init read these
 * values, so they need configure to have run first.
 */
package com.torsania.util

/**
 * ビルド・端末情報
 */
object AppInfo {
    private var debuggable = false
    var packageName = ""
        private set
    var buildType = ""
        private set
    var versionCode = 0
        private set
    var versionName = ""
        private set
    var platform = Platform.ANDROID
        private set
    var osVersion = ""
        private set
    var buildId = ""
        private set
    var deviceModel = ""
        private set

    /**
     * The three android arguments become osVersion, buildId and deviceModel, in that order.
     */
    fun configure(
        debuggable: Boolean,
        packageName: String,
        buildType: String,
        versionCode: Int,
        versionName: String,
        platform: Platform,
        androidRelease: String,
        androidDisplay: String,
        androidModel: String
    ) {
        this.debuggable = debuggable
        this.packageName = packageName
        this.buildType = buildType
        this.versionCode = versionCode
        this.versionName = versionName
        this.platform = platform
        this.osVersion = androidRelease
        this.buildId = androidDisplay
        this.deviceModel = androidModel
    }

    fun isDevelopment(): Boolean = debuggable
}
