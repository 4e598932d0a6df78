/*
 * Holds one top image resource and derives where it is saved: name "a" and version "2" give
 * fileName "a_2.png" under fileSaveBaseDir.
 */
package com.torsania.data.entity

import com.torsania.util.DencoDate

data class TopImageResourceProfileEntity(
    val name: String,
    val version: String,
    val url: String,
    val isShow: Boolean,
    val start: DencoDate,
    val end: DencoDate,
    private val fileSaveBaseDir: String
) {
    val fileName = "${name}_${version}.png"
    val filePath = "$fileSaveBaseDir/$fileName"

    // True while the current date lies in [start, end).
    fun isInPeriod(): Boolean {
        // If now() returns null, a default DencoDate is compared instead.
        val current = DencoDate.now() ?: DencoDate()
        return current >= start && current < end
    }
}
