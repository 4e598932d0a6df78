package com.torsania.store

import com.torsania.data.entity.AgreementEntity
import com.torsania.util.LiveValue

class EntityTextState {
    val text = LiveValue<String>()
    /**
     * Only the agreement's text is kept, not the entity itself.
     */
    fun setText(entity: AgreementEntity) {
        text.update(entity.text)
    }
}
