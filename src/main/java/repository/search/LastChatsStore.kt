/*
 * Keeps an ordered list of recent chat ids as JSON in a file-backed data store. The serializer
 * reads an empty file as an empty list and writes no bytes when the list is empty, so those two
 * states map onto each other. add rewrites the list in one updateData call, most recent id first.
 */
package repository.search

import android.content.Context
import androidx.datastore.core.Serializer
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import app.datastore2.FileDataStore

class LastChatsStore(
    context: Context,
    json: Json,
    scope: CoroutineScope,
) : FileDataStore<List<Long>>(
    context = context,
    fileName = "last_chats_store",
    serializer = object : Serializer<List<Long>> {

        private val serializer: KSerializer<List<Long>> = ListSerializer(Long.serializer())

        override val defaultValue = emptyList<Long>()

        override suspend fun readFrom(input: InputStream): List<Long> {
            val bytes = input.readBytes()

            return if (bytes.isEmpty()) {
                defaultValue
            } else {
                json.decodeFromString(serializer, String(bytes))
            }
        }

        override suspend fun writeTo(t: List<Long>, output: OutputStream) {
            if (t != defaultValue) {
                output.write(json.encodeToString(serializer, t).toByteArray())
            }
        }
    },
    scope = scope,
    defaultValue = emptyList(),
) {

    // Moves the chat to the front and keeps at most CACHED_CHATS_COUNT earlier entries behind it.
    suspend fun add(id: Long): List<Long> {
        // Removing id before taking keeps it from appearing twice. Example: [3, 5, 7] with add(5)
        // becomes [5, 3, 7].
        return updateData { chats ->
            listOf(id) + chats
                .filter { it != id }
                .take(CACHED_CHATS_COUNT)
        }
    }

    companion object {
        /**
         * With the new id in front, the stored list holds at most ten ids.
         */
        private const val CACHED_CHATS_COUNT = 9
    }
}
