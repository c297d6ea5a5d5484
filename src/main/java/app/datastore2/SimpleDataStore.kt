/*
 * Keeps one JSON object, mapping string keys to JSON values, in a file named "simple_store", and
 * exposes it as observed state through StateDataStore. The serializer reads the whole file as
 * UTF-8 JSON and writes nothing for an empty map, so empty maps and empty files stand for each
 * other.
 */
package app.datastore2

import android.content.Context
import androidx.datastore.core.Serializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

class SimpleDataStore(
    context: Context,
    json: Json,
    scope: CoroutineScope,
): StateDataStore<Map<String, JsonElement>>(
    context = context,
    name = "simple_store",
    serializer = object : Serializer<Map<String, JsonElement>> {
        /**
         * Built once from the given Json's serializers module and reused for every read and write.
         */
        private val serializer: KSerializer<Map<String, JsonElement>> = json.serializersModule.serializer()
        override val defaultValue: Map<String, JsonElement> = emptyMap()
        override suspend fun readFrom(input: InputStream): Map<String, JsonElement> {
            val content = input.readBytes()
            // A newly created, empty backing file reads as an empty map instead of failing to
            // parse.
            return if (content.isEmpty()) {
                defaultValue
            } else {
                json.decodeFromString(serializer, content.toString(Charsets.UTF_8))
            }
        }
        override suspend fun writeTo(t: Map<String, JsonElement>, output: OutputStream) {
            // An empty map is stored as an empty file, which reads back as the default
            if (t == defaultValue) return
            output.write(
                json.encodeToString(serializer, t)
                    .toByteArray(Charsets.UTF_8)
            )
        }
    },
    scope = scope,
){
    // The block receives the current value for the key, or null when the key is absent, and its
    // result is always stored. For example, from {"a":1}, updateKey("b") passes null and adds "b"
    // while keeping "a".
    suspend fun updateKey(key: String, block: (JsonElement?) -> JsonElement) {
        updateData {
            it.toMutableMap().apply { put(key, block(get(key))) }
        }
    }
}
