/*
 * Agreement content carried as a single text string, with no other fields.
 */
package com.torsania.data.entity

data class AgreementEntity(
    val text: String
)
