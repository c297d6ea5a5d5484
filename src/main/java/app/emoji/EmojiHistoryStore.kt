/*
 * Persists a map from Long keys to lists of Emoji as UTF-8 JSON in a StateDataStore named
 * "emoji_history_3". Its serializer follows the same rules as CustomEmojiStore: an empty file
 * reads as an empty map, and an empty map writes no bytes.
 */
package app.emoji

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore2.StateDataStore
import com.belbero.model.emoji.Emoji
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class EmojiHistoryStore(
    context: Context,
    json: Json,
    scope: CoroutineScope
) : StateDataStore<Map<Long, List<Emoji>>>(
    context = context,
    name = "emoji_history_3",
    serializer = object : Serializer<Map<Long, List<Emoji>>> {

        override val defaultValue: Map<Long, List<Emoji>> = emptyMap()

        /**
         * JSON object keys are strings, so each Long key is stored as its decimal text, for
         * example 42 as "42", and is parsed back to a Long on read.
         */
        private val serializer = MapSerializer(Long.serializer(), ListSerializer(Emoji.serializer()))

        override suspend fun readFrom(input: InputStream): Map<Long, List<Emoji>> {
            val bytes = input.readBytes()
            if (bytes.isEmpty()) return defaultValue
            val jsonString = bytes.toString(Charsets.UTF_8)
            return json.decodeFromString(serializer, jsonString)
        }

        override suspend fun writeTo(t: Map<Long, List<Emoji>>, output: OutputStream) {
            // The default value is not written; an empty file reads back as the default.
            if (t != defaultValue) {
                val jsonString = json.encodeToString(serializer, t)
                output.write(jsonString.toByteArray(Charsets.UTF_8))
            }
        }
    },
    scope = scope
)
