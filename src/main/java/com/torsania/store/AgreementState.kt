/*
 * Stores only the text of an agreement entity, pushed in through setText.
 */
package com.torsania.store

import com.torsania.data.entity.AgreementEntity
import com.torsania.util.LiveValue

class AgreementState {
    val agreementText = LiveValue<String>()
    fun setText(entity: AgreementEntity) {
        agreementText.update(entity.text)
    }
}
