package com.torsania.serializers

import com.torsania.util.DencoDate
import kotlinx.serialization.Decoder
import kotlinx.serialization.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.SerializationException
import kotlinx.serialization.c0.v0
import kotlinx.serialization.f_2

object DencoDateSerializer: KSerializer<DencoDate> {
    override val descriptor: SerialDescriptor
        get() = f_2.a(v0.c, "DencoDate")

    override fun patch(decoder: Decoder, old: DencoDate): DencoDate {
        return super.patch(decoder, old)
    }

    override fun serialize(encoder: Encoder, value: DencoDate) {
        // Saved as the string form of DencoDate, so DencoDate.parse must accept what toString
        // produces.
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): DencoDate {
        val value = decoder.decodeString()
        // An unparsable string throws with the raw text as its message instead of returning null.
        return DencoDate.parse(value) ?: throw SerializationException(value)
    }

}
