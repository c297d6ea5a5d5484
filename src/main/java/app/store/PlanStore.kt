/*
 * Persists one Plan as JSON in a StateDataStore named "plan_store", decoding on read and encoding
 * on write. Plan.empty is both the initial state and the serializer default. A value equal to
 * Plan.empty is written as zero bytes, and an empty file reads back as Plan.empty, so clearing the
 * plan and reading it again agree.
 */
package app.store

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore2.StateDataStore
import com.belbero.model.bootstrap.Plan
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import java.io.InputStream
import java.io.OutputStream

class PlanStore(context: Context, json: Json, scope: CoroutineScope) :
    StateDataStore<Plan>(
        context = context,
        name = "plan_store",
        scope = scope,
        initialValue = Plan.empty,
        serializer = object : Serializer<Plan> {
            private val serializer = Plan.serializer()
            override val defaultValue = Plan.empty

            override suspend fun readFrom(input: InputStream): Plan {
                val bytes = input.readBytes()
                // Bytes are decoded with String(bytes), which is UTF-8 in Kotlin and matches
                // toByteArray() in writeTo.
                return if (bytes.isEmpty()) defaultValue else json.decodeFromString(serializer, String(bytes))
            }

            // The default value is never written; an empty file reads back as the default
            override suspend fun writeTo(t: Plan, output: OutputStream) {
                if (t != defaultValue) {
                    val bytes = json.encodeToString(serializer, t).toByteArray()
                    output.write(bytes)
                }
            }
        }
    )
