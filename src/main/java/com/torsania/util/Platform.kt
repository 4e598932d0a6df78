/*
 * Platforms with display names; ANDROID, shown as Android, is the only one.
 */
package com.torsania.util

enum class Platform(val displayName: String) {
    ANDROID("Android")
}
