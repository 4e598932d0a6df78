/*
 * Lets kotlinx.serialization write a DencoDate as a single string from its toString form and read
 * it back through DencoDate.parse.
 */
package com.torsania.serializers

import com.torsania.util.DencoDate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DencoDateSerializer: KSerializer<DencoDate> {
    override val descriptor: SerialDescriptor
        get() = PrimitiveSerialDescriptor("DencoDate", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DencoDate) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): DencoDate {
        val value = decoder.decodeString()
        // If parse returns null for the input, decoding fails with a SerializationException whose
        // message is the raw string.
        return DencoDate.parse(value) ?: throw SerializationException(value)
    }

}
