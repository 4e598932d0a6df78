package com.torsania.data.entity

/**
 * Snake_case property names are kept as given; meta holds string values only.
 */
data class BondsAccountEntity(
    val id: Int,
    val platform_id: Int,
    val user_id: String,
    val meta: Map<String, String>
)
