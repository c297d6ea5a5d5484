/*
 * Persists one User as JSON in a StateDataStore named "user_store", with User.empty as both
 * initial state and serializer default. A value equal to User.empty is written as zero bytes, and
 * an empty file reads back as User.empty. Only this store passes SharingStarted.Lazily, which in
 * kotlinx.coroutines starts sharing at the first subscriber and keeps it running afterwards.
 */
package app.store

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore2.StateDataStore
import com.belbero.model.user.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.serialization.json.Json
import java.io.InputStream
import java.io.OutputStream

class UserStore(context: Context, json: Json, scope: CoroutineScope) :
    StateDataStore<User>(
        context = context,
        name = "user_store",
        scope = scope,
        initialValue = User.empty,
        started = SharingStarted.Lazily,
        serializer = object : Serializer<User> {
            private val serializer = User.serializer()
            override val defaultValue = User.empty

            override suspend fun readFrom(input: InputStream): User {
                val bytes = input.readBytes()
                return if (bytes.isEmpty()) defaultValue else json.decodeFromString(serializer, String(bytes))
            }

            // The default value is never written; an empty file reads back as the default
            override suspend fun writeTo(t: User, output: OutputStream) {
                // Equality with User.empty decides this, so saving the empty user leaves an empty
                // file behind.
                if (t != defaultValue) {
                    val bytes = json.encodeToString(serializer, t).toByteArray()
                    output.write(bytes)
                }
            }
        }
    )
