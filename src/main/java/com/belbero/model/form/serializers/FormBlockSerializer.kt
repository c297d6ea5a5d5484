/*
 * Chooses the concrete FormBlock deserializer from the JSON object's type field before decoding,
 * so each block is parsed by its own serializer. A type value not matched below, or a missing type
 * field, falls back to UnknownBlock rather than failing.
 */
package com.belbero.model.form.serializers

import com.belbero.model.form.blocks.CheckboxBlock
import com.belbero.model.form.blocks.DateBlock
import com.belbero.model.form.blocks.DividerBlock
import com.belbero.model.form.blocks.FilesBlock
import com.belbero.model.form.blocks.FormBlock
import com.belbero.model.form.blocks.HeaderBlock
import com.belbero.model.form.blocks.MarkupBlock
import com.belbero.model.form.blocks.PlainTextBlock
import com.belbero.model.form.blocks.RadioBlock
import com.belbero.model.form.blocks.SelectBlock
import com.belbero.model.form.blocks.TextInputBlock
import com.belbero.model.form.blocks.TimeBlock
import com.belbero.model.form.blocks.UnknownBlock
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object FormBlockSerializer : JsonContentPolymorphicSerializer<FormBlock>(FormBlock::class) {
    /**
     * A JSON null type reads as the text null and also lands on UnknownBlock. An element that is
     * not an object, or a type field that is an object or an array, throws from jsonObject or
     * jsonPrimitive.
     */
    override fun selectDeserializer(element: JsonElement) = when (element.jsonObject["type"]?.jsonPrimitive?.content) {
        "header" -> HeaderBlock.serializer()
        "input" -> TextInputBlock.serializer()
        "select" -> SelectBlock.serializer()
        "markdown" -> MarkupBlock.serializer()
        "date" -> DateBlock.serializer()
        "time" -> TimeBlock.serializer()
        "radio" -> RadioBlock.serializer()
        "plain_text" -> PlainTextBlock.serializer()
        "checkbox" -> CheckboxBlock.serializer()
        "divider" -> DividerBlock.serializer()
        "file_input" -> FilesBlock.serializer()
        else -> UnknownBlock.serializer()
    }
}
