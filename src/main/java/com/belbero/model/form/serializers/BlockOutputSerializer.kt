/*
 * Writes each block output as a plain JSON value rather than as a tagged object, and picks the
 * shape from the output's runtime type. Decoding is not supported and throws NotImplementedError,
 * so outputs can be written through this serializer but not read back.
 */
package com.belbero.model.form.serializers

import com.belbero.model.form.output.AttachArrayBlockOutput
import com.belbero.model.form.output.BlockOutput
import com.belbero.model.form.output.DateBlockOutput
import com.belbero.model.form.output.StringArrayBlockOutput
import com.belbero.model.form.output.StringBlockOutput
import com.belbero.model.form.output.TimeBlockOutput
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

object BlockOutputSerializer : KSerializer<BlockOutput> {
    override fun deserialize(decoder: Decoder): BlockOutput {
        throw NotImplementedError("Deserialization not supported")
    }

    override fun serialize(encoder: Encoder, value: BlockOutput) {
        // A new BlockOutput subtype needs its own branch here. Attachments are reduced to their
        // keys, so tasks keyed a and b are written as the array [a, b].
        when (value) {
            is StringArrayBlockOutput -> encoder.encodeSerializableValue(ListSerializer(String.serializer()), value.value.toList())
            is StringBlockOutput -> encoder.encodeNullableSerializableValue(String.serializer(), value.value)
            is AttachArrayBlockOutput -> encoder.encodeSerializableValue(ListSerializer(String.serializer()), value.value.map { it.key })
            is DateBlockOutput -> encoder.encodeNullableSerializableValue(DateBlockLocalDateSerializer, value.value)
            is TimeBlockOutput -> encoder.encodeNullableSerializableValue(TimeBlockLocalTimeSerializer, value.value)
        }
    }

    /**
     * The JsonElement descriptor is borrowed because the written shape varies between an array, a
     * string and null.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor
}
