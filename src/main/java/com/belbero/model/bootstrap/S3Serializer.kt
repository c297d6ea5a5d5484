/*
 * Supplies a kotlinx.serialization serializer for string-to-string maps that decodes through the
 * standard map serializer. It reuses that serializer's descriptor, so formats treat the value as
 * an ordinary map.
 */
package com.belbero.model.bootstrap

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object S3Serializer : KSerializer<Map<String, String>> {

    private val mapSerializer = MapSerializer(String.serializer(), String.serializer())
    override val descriptor: SerialDescriptor = mapSerializer.descriptor

    // Read-only serializer: encoding writes nothing.
    override fun serialize(encoder: Encoder, value: Map<String, String>) {
    }

    /**
     * Hands the decoder straight to the built-in map serializer, so its parsing and errors apply
     * unchanged.
     */
    override fun deserialize(decoder: Decoder): Map<String, String> {
        return mapSerializer.deserialize(decoder)
    }
}
