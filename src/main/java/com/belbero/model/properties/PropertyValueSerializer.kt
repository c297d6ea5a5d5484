/*
 * Chooses which PropertyValue subtype decodes an element by reading the "data_type" string inside
 * its JSON object, falling back to Text when that type is missing or unrecognized.
 */
package com.belbero.model.properties

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object PropertyValueSerializer : JsonContentPolymorphicSerializer<PropertyValue>(
    PropertyValue::class
) {
    override fun selectDeserializer(element: JsonElement): KSerializer<out PropertyValue> {
        val dataType = element.jsonObject["data_type"]
            ?.jsonPrimitive
            ?.content

        // Matching uses lowercased constant names, so "number_list" maps to NUMBER_LIST, while a
        // missing key gives null and falls to UNKNOWN.
        val asDataType = DataType.entries.firstOrNull {
            it.name.lowercase() == dataType
        } ?: DataType.UNKNOWN

        return when (asDataType) {
            DataType.NUMBER -> PropertyValue.Number.serializer()
            DataType.DATE -> PropertyValue.Date.serializer()
            DataType.ATTACHMENT -> PropertyValue.Attachment.serializer()
            // These two types share the MultiSelect decoder, and every other type, UNKNOWN
            // included, decodes as Text.
            DataType.MULTI_SELECT, DataType.NUMBER_LIST -> PropertyValue.MultiSelect.serializer()
            else -> PropertyValue.Text.serializer()
        }
    }
}
