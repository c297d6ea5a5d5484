/*
 * Reads a comma-separated list of file extensions from a single JSON string.
 */
package com.belbero.model.form.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FileTypesSerializer : KSerializer<List<String>> {
    override fun serialize(encoder: Encoder, value: List<String>) = Unit

    /**
     * Each piece is trimmed and then loses one leading dot, so ".pdf, png" gives [pdf, png]. An
     * empty string gives a list with one empty entry.
     */
    override fun deserialize(decoder: Decoder): List<String> = decoder.decodeString()
        .split(",")
        .map { it.trim().removePrefix(".") }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FileFormat", PrimitiveKind.STRING)
}
