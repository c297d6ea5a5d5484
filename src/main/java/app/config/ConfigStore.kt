package app.config

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore2.FileDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

class ConfigStore(
    context: Context,
    json: Json,
    scope: CoroutineScope
) :
    FileDataStore<List<String>>(
        context = context,
        fileName = "config",
        serializer = object : Serializer<List<String>> {
            override val defaultValue: List<String>
                get() = emptyList()
            /**
             * The list serializer is looked up once and reused for every read and write.
             */
            private val serializer = json.serializersModule.serializer<List<String>>()
            override suspend fun readFrom(input: InputStream): List<String> {
                // Read bytes from the input stream as raw data
                val data = input.readBytes()
                // If there is no data in the input stream, return the default value
                if (data.isEmpty()) {
                    return defaultValue
                }

                return json.decodeFromString(serializer, data.toString(Charsets.UTF_8))

            }

            override suspend fun writeTo(t: List<String>, output: OutputStream) {
                // Write the JSON-encoded string to the output stream
                if (t != defaultValue) {
                    output.write(json.encodeToString(serializer, t).toByteArray(Charsets.UTF_8))
                }
            }
        },
        scope = scope,
        defaultValue = emptyList()
    )
