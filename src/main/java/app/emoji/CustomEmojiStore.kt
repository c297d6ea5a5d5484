/*
 * Persists a set of CustomEmoji as UTF-8 JSON in a StateDataStore named "custom_emoji_store",
 * through an anonymous Serializer whose default is an empty set. loadEmojis reads the stored set
 * once and turns each entry into an Emoji.Custom.
 */
package app.emoji

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore2.StateDataStore
import com.belbero.model.emoji.CustomEmoji
import com.belbero.model.emoji.Emoji
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.json.Json

class CustomEmojiStore(
    context: Context,
    json: Json,
    val scope: CoroutineScope
) : StateDataStore<Set<CustomEmoji>>(
    context = context,
    name = "custom_emoji_store",
    serializer = object : Serializer<Set<CustomEmoji>> {

        override val defaultValue: Set<CustomEmoji> = emptySet()

        private val serializer = SetSerializer(CustomEmoji.serializer())

        override suspend fun readFrom(input: InputStream): Set<CustomEmoji> {
            val bytes = input.readBytes()
            // Only a zero-length file takes this shortcut; non-empty bytes that are not valid JSON
            // for the set make decodeFromString throw.
            if (bytes.isEmpty()) return defaultValue
            val jsonString = bytes.toString(Charsets.UTF_8)
            return json.decodeFromString(serializer, jsonString)
        }

        override suspend fun writeTo(t: Set<CustomEmoji>, output: OutputStream) {
            // The default value is not written; an empty file reads back as the default.
            if (t != defaultValue) {
                val jsonString = json.encodeToString(serializer, t)
                output.write(jsonString.toByteArray(Charsets.UTF_8))
            }
        }
    },
    scope = scope
) {

    // Mapping over a Set yields a List, so the result has one Emoji.Custom per stored entry, built
    // from its url, name and code; an empty store yields an empty list.
    suspend fun loadEmojis() = firstValue().map { Emoji.Custom(it.url, it.name, it.code) }
}
