/*
 * Encodes a PropertyRequest as an object with id, value and an optional lowercase field name, and
 * decoding always throws. The value's serializer is chosen at runtime. A contextual one from the
 * module comes first, then the class's own. Lists are handled by checking their first element, and
 * a null value becomes an explicit JSON null.
 */
package com.belbero.model.properties.request

import com.belbero.model.attachment.AttachRequest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.serializerOrNull
import logging.Logger

object PropertyRequestSerializer : KSerializer<PropertyRequest> {

    /**
     * The element indices 0, 1 and 2 are the same ones passed to the encode calls below, so the
     * two must stay in step.
     */
    override val descriptor = buildClassSerialDescriptor("PropertyRequest") {
        element<Long>("id")
        element<JsonElement>("value")
        element<String>("field")
    }

    override fun deserialize(decoder: Decoder): PropertyRequest {
        throw SerializationException("Can't be deserialized")
    }

    override fun serialize(encoder: Encoder, value: PropertyRequest) {

        val composite = encoder.beginStructure(descriptor)

        composite.encodeLongElement(descriptor, 0, value.id)

        // field is left out when null; otherwise the enum constant's name is written in lowercase.
        if (value.field != null) {
            composite.encodeStringElement(descriptor, 2, value.field.name.lowercase())
        }

        if (value.value != null) {
            // The serializer comes from the runtime class, so a value typed Any still finds one. A
            // contextual registration wins over the class's generated serializer.
            val typeSerializer = encoder.serializersModule.getContextual(value.value::class)
                ?: value.value::class.serializerOrNull()

            // Lists are encoded by the type of their first element; empty lists as a list of Unit
            if (value.value is List<*>) {
                if (value.value.isNotEmpty()) {
                    // Only a first element of AttachRequest or Long writes the value element. The
                    // whole list is cast to the first element's type.
                    when (value.value.first()) {
                        is AttachRequest -> composite.encodeSerializableElement(
                            descriptor = descriptor,
                            index = 1,
                            serializer = ListSerializer(AttachRequest.serializer()),
                            value = value.value as List<AttachRequest>
                        )

                        is Long -> composite.encodeSerializableElement(
                            descriptor = descriptor,
                            index = 1,
                            serializer = ListSerializer(Long.serializer()),
                            value = value.value as List<Long>
                        )
                    }
                } else {
                    // An empty list has no element to inspect, so it is written with a Unit
                    // element serializer, which gives an empty array.
                    composite.encodeSerializableElement(
                        descriptor = descriptor,
                        index = 1,
                        serializer = ListSerializer(Unit.serializer()),
                        value = value.value as List<Unit>
                    )
                }
            } else when (typeSerializer) {
                // When no serializer is found, the value is only logged and is not written.
                null -> Logger.error("Request serializer not found")
                else -> composite.encodeSerializableElement(
                    descriptor = descriptor,
                    index = 1,
                    serializer = typeSerializer as KSerializer<Any>,
                    value = value.value
                )
            }
        } else {
            // A null value is still written, as an explicit JSON null, rather than left out the
            // way field is.
            composite.encodeSerializableElement(
                descriptor = descriptor,
                index = 1,
                serializer = JsonElement.serializer(),
                value = JsonNull
            )
        }

        composite.endStructure(descriptor)
    }

}
