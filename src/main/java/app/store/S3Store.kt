package app.store

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore2.FileDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.InputStream
import java.io.OutputStream

/**
 * This extends FileDataStore rather than StateDataStore, unlike the other stores here. It holds a flat
 * String to String map.
 */
class S3Store(context: Context, json: Json, scope: CoroutineScope) :
    FileDataStore<Map<String, String>>(
        context = context,
        fileName = "s3_store",
        scope = scope,
        defaultValue = emptyMap(),
        serializer = object : Serializer<Map<String, String>> {
            /**
             * The map is stored as one JSON object whose keys and values are both strings.
             */
            private val serializer = MapSerializer(String.serializer(), String.serializer())
            override val defaultValue = emptyMap<String, String>()

            override suspend fun readFrom(input: InputStream): Map<String, String> {
                val bytes = input.readBytes()
                return if (bytes.isEmpty()) defaultValue else
                    json.decodeFromString(serializer, String(bytes))
            }

            // The default value is never written; an empty file reads back as the default
            override suspend fun writeTo(t: Map<String, String>, output: OutputStream) {
                // Removing every entry leaves an empty map, which is not written. The empty file
                // then reads back as emptyMap().
                if (t != defaultValue) {
                    val bytes = json.encodeToString(serializer, t).toByteArray()
                    output.write(bytes)
                }
            }
        }
    )
