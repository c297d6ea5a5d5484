/*
 * Chooses how to decode a JSON emoji from its content: objects with a "url" field become
 * Emoji.Custom, and all others become Emoji.System. Elements that are not objects fail in
 * jsonObject.
 */
package com.belbero.model.emoji

import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

class EmojiSerializer : JsonContentPolymorphicSerializer<Emoji>(Emoji::class) {
    override fun selectDeserializer(element: JsonElement) = when {
        "url" in element.jsonObject -> Emoji.Custom.serializer()
        else -> Emoji.System.serializer()
    }
}
