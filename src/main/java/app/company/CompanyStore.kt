/*
 * Persists the current Company as JSON in a DataStore named "company_store", with Company(-1L)
 * standing for no company.
 */
package app.company

import android.content.Context
import androidx.datastore.core.Serializer
import app.datastore2.StateDataStore
import com.belbero.model.company.Company
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.io.InputStream
import java.io.OutputStream

internal class CompanyStore(context: Context, json: Json, scope: CoroutineScope) :
    StateDataStore<Company>(
        context = context,
        name = "company_store",
        serializer = object : Serializer<Company> {
            private val serializer: KSerializer<Company> = json.serializersModule.serializer()
            /**
             * Company(-1L) is the "no company" sentinel and must equal the initialValue passed to
             * StateDataStore below.
             */
            override val defaultValue = Company(-1L)
            override suspend fun readFrom(input: InputStream): Company {
                return input.readBytes().let {
                    // An empty file, such as one never written, reads back as the sentinel.
                    if (it.isEmpty()) defaultValue
                    else json.decodeFromString(serializer, String(it))
                }
            }
            override suspend fun writeTo(t: Company, output: OutputStream) {
                // The sentinel is never encoded, so writing it emits no bytes, and readFrom maps
                // that empty content back to the sentinel.
                if (t != defaultValue) {
                    val data = json.encodeToString(serializer, t)
                    output.write(data.toByteArray())
                }
            }
        },
        scope = scope,
        initialValue = Company(-1L)
    )
