/*
 * Persists one IdToken as JSON in a StateDataStore named "id_token_store", through a Serializer
 * that decodes on read and encodes on write. A value equal to IdToken() is written as zero bytes,
 * and an empty file reads back as IdToken(), so the default survives a round trip without storing
 * anything. Unlike the other state stores here, no initialValue is passed.
 */
package app.store

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore2.StateDataStore
import com.belbero.model.bootstrap.IdToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import java.io.InputStream
import java.io.OutputStream

class IdTokenStore(context: Context, json: Json, scope: CoroutineScope) :
    StateDataStore<IdToken>(
        context = context,
        name = "id_token_store",
        scope = scope,
        serializer = object : Serializer<IdToken> {
            private val serializer = IdToken.serializer()
            override val defaultValue = IdToken()

            override suspend fun readFrom(input: InputStream): IdToken {
                val bytes = input.readBytes()
                // An empty file, such as one written with the default value, yields IdToken()
                // instead of a JSON parse error on empty text.
                return if (bytes.isEmpty()) defaultValue else
                    json.decodeFromString(serializer, String(bytes))
            }

            // The default value is never written; an empty file reads back as the default
            override suspend fun writeTo(t: IdToken, output: OutputStream) {
                if (t != defaultValue) {
                    val bytes = json.encodeToString(serializer, t).toByteArray()
                    output.write(bytes)
                }
            }
        }
    )
