/*
 * Stores notification Settings as UTF-8 JSON in a StateDataStore named "notifications_settings",
 * using the given Json instance and coroutine scope, with Settings() as the initial value. The
 * serializer treats an empty file and the default value as the same thing: writing the default
 * leaves the file empty, and reading an empty file returns the default.
 */
package notification.settings.repository

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore2.StateDataStore
import com.belbero.notification.settings.model.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

class NotificationSettingsStore(
    context: Context,
    json: Json,
    scope: CoroutineScope,
) : StateDataStore<Settings>(
    context,
    STORE_NAME,
    object : Serializer<Settings> {

        override val defaultValue = Settings()

        /**
         * The Settings serializer is looked up once from the Json serializers module and reused
         * for every read and write.
         */
        private val serializer = json.serializersModule.serializer<Settings>()

        override suspend fun readFrom(input: InputStream): Settings {
            val bytes = input.readBytes()
            // An empty file can come from first use or from a save of the default value. Either
            // way it maps to the defaults.
            if (bytes.isEmpty()) {
                return defaultValue
            }
            return json.decodeFromString(serializer, String(bytes, Charsets.UTF_8))
        }

        override suspend fun writeTo(t: Settings, output: OutputStream) {
            // When t equals the default, nothing is written. readFrom then turns that empty output
            // back into defaultValue.
            if (t != defaultValue) {
                output.write(json.encodeToString(serializer, t).toByteArray(Charsets.UTF_8))
            }
        }
    },
    scope,
    Settings(),
) {
    companion object {
        private const val STORE_NAME = "notifications_settings"
    }
}
