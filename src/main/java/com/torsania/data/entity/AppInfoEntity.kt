/*
 * App info: device and environment maps, platform, and an optional version.
 */
package com.torsania.data.entity

data class AppInfoEntity(
    val deviceInfo: Map<String, String>,
    val yoshikoStyle: String,
    val appVersion: String?,
    val platform: String,
    val environment: Map<String, String>
)
