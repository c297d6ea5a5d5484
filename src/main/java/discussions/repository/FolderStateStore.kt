package discussions.repository

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore2.StateDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.InputStream
import java.io.OutputStream

/**
 * A data store for folder state.
 *
 * This data store holds a map of folder IDs to a boolean state and persists it in the "folder_state" store.
 *
 * @param json The JSON configuration used for serialization.
 * @param scope The coroutine scope.
 */
class FolderStateStore(
    context: Context,
    json: Json,
    scope: CoroutineScope,
) : StateDataStore<Map<Long, Boolean>>(
    context = context,
    name = "folder_state",
    serializer = FolderStateSerializer(
        json = json,
        defaultValue = defaultState
    ),
    scope = scope,
    initialValue = defaultState
) {
    /**
     * An empty map is both the initial value and the value that is never written to disk.
     */
    private companion object {
        /**
         * The default state of the folder store.
         */
        val defaultState: Map<Long, Boolean> = emptyMap()
    }

    /**
     * The serializer for the folder state store.
     *
     * This class is responsible for serializing and deserializing the folder state to and from a string.
     *
     * @property json The JSON configuration used for serialization.
     * @property defaultValue The value returned for empty input; it is not written out.
     */
    private class FolderStateSerializer(
        private val json: Json,
        override val defaultValue: Map<Long, Boolean>
    ) : Serializer<Map<Long, Boolean>> {

        /**
         * The serializer for the map of folder IDs to their states.
         */
        private val serializer = MapSerializer(
            keySerializer = Long.serializer(),
            valueSerializer = Boolean.serializer()
        )

        /**
         * Reads the folder state from the given input stream.
         *
         * @param input The input stream to read from.
         * @return The deserialized folder state.
         */
        override suspend fun readFrom(input: InputStream): Map<Long, Boolean> {
            // readBytes reads the whole stream into memory before decoding.
            val data = input.readBytes()

            // An empty file yields the default empty map. Non-empty input that is not valid JSON
            // for this map makes decodeFromString throw.
            return data.takeIf(ByteArray::isNotEmpty)?.let {
                val string = data.decodeToString()
                json.decodeFromString(
                    deserializer = serializer,
                    string = string
                )
            } ?: defaultValue
        }

        /**
         * Writes the folder state to the given output stream.
         *
         * @param value The folder state to serialize.
         * @param output The output stream to write to.
         */
        override suspend fun writeTo(
            value: Map<Long, Boolean>,
            output: OutputStream
        ) {
            // The default value writes zero bytes, which readFrom maps back to the empty map, so
            // the round trip holds. For example, {5=true} is written as {"5":true}, with the Long
            // key encoded as a string.
            if (value != defaultValue) {
                val data = json.encodeToString(
                    serializer = serializer,
                    value = value
                )
                // toByteArray encodes UTF-8, matching decodeToString in readFrom.
                output.write(data.toByteArray())
            }
        }
    }
}
