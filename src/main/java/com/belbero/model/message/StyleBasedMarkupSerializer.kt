/*
 * Chooses the concrete MarkupEntry serializer from each JSON object's style field, then lets that
 * serializer decode the whole object.
 */
package com.belbero.model.message

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class StyleBasedMarkupSerializer : JsonContentPolymorphicSerializer<MarkupEntry>(MarkupEntry::class) {

    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<MarkupEntry> {
        // A missing style yields null and falls to SimpleMarkupEntry, as does any unlisted style
        // such as "bold". Both list styles share ListMarkupEntry. A non-object element makes
        // jsonObject throw.
        return when (element.jsonObject["style"]?.jsonPrimitive?.content) {
            "link" -> LinkMarkupEntry.serializer()

            "mention" -> MentionMarkupEntry.serializer()

            "bullet_list",
            "ordered_list" -> ListMarkupEntry.serializer()

            else -> SimpleMarkupEntry.serializer()
        }
    }
}
