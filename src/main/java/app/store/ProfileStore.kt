/*
 * Persists one Profile as JSON in a StateDataStore named "profile_store", decoding on read and
 * encoding on write. Profile(id = -1) serves as both the initial state and the serializer default.
 * A profile equal to it is written as zero bytes, and an empty file reads back as it, so "no
 * profile" needs no stored JSON.
 */
package app.store

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore2.StateDataStore
import com.belbero.model.bootstrap.Profile
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import java.io.InputStream
import java.io.OutputStream

class ProfileStore(context: Context, json: Json, scope: CoroutineScope) :
    StateDataStore<Profile>(
        context = context,
        name = "profile_store",
        scope = scope,
        initialValue = Profile(id = -1),
        serializer = object : Serializer<Profile> {
            private val serializer = Profile.serializer()
            /**
             * Must stay equal to the initialValue above, or a read of an empty file would differ
             * from the state seen before any read.
             */
            override val defaultValue = Profile(id = -1)

            override suspend fun readFrom(input: InputStream): Profile {
                val bytes = input.readBytes()
                // Empty input returns the default and skips the decoder, which would reject an
                // empty string.
                return if (bytes.isEmpty()) defaultValue else
                    json.decodeFromString(serializer, String(bytes))
            }

            // The default value is never written; an empty file reads back as the default
            override suspend fun writeTo(t: Profile, output: OutputStream) {
                if (t != defaultValue) {
                    val bytes = json.encodeToString(serializer, t).toByteArray()
                    output.write(bytes)
                }
            }
        }
    )
