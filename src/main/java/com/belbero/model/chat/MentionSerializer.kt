/*
 * Picks the concrete Mention class to decode by reading the JSON object's "type" field.
 */
package com.belbero.model.chat

import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MentionSerializer : JsonContentPolymorphicSerializer<Mention>(Mention::class) {
    /**
     * "user" and "bot" both map to UserMention. A missing "type" field or any unlisted value
     * reaches error(), which throws IllegalStateException and fails decoding.
     */
    override fun selectDeserializer(element: JsonElement) = when(element.jsonObject["type"]?.jsonPrimitive?.content) {
        "user", "bot" -> UserMention.serializer()
        "chat" -> ChatMention.serializer()
        "group_tag" -> TagMention.serializer()
        else -> error("Unknown mention type")
    }
}
