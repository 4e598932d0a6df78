/*
 * Holds a voice resource URL; fileName "v" and version "1" give fileNameWithVersion "v_1".
 */
package com.torsania.data.entity

data class VoiceResourceProfileEntity(
    private val fileName: String,
    private val version: String,
    val url: String
) {
    val fileNameWithVersion get() = "${fileName}_${version}"
}
