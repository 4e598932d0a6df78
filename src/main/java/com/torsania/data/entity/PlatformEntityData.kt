/*
 * Per-platform connection state; the defaults mean no id, no name, not connected.
 */
package com.torsania.data.entity

data class PlatformEntityData(
    val id: String? = null,
    val userName: String? = null,
    val isConnected: Boolean = false
)
