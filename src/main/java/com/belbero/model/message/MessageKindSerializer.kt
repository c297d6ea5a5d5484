/*
 * Converts a MessageKind to and from a string holding its numeric value, so the kind is written as
 * a text primitive rather than as a JSON number.
 */
package com.belbero.model.message

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Use for consistently encoding [MessageKind] objects */
object MessageKindSerializer : KSerializer<MessageKind> {

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("MessageKind", PrimitiveKind.STRING)

    /**
     * Parses the string with toInt, so text that is not a number throws NumberFormatException
     * before byValue runs.
     */
    override fun deserialize(decoder: Decoder): MessageKind = MessageKind.byValue(decoder.decodeString().toInt())

    override fun serialize(encoder: Encoder, value: MessageKind) {
        encoder.encodeString(value.value.toString())
    }
}
