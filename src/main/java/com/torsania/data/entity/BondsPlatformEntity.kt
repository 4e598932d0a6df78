/*
 * Names a Bonds platform and pairs it with its numeric id.
 */
package com.torsania.data.entity

data class BondsPlatformEntity(
    val id: Int,
    val name: String
)
