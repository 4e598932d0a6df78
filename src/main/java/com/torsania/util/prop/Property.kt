package com.torsania.util.prop

/**
 * プロパティ
 */
private data class Property constructor(
    val name: String,
    val seek: String?,
)
