package app.properties

import android.content.Context
import app.datastore2.DataStoreRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import org.koin.dsl.module

val propertiesStoreModule = module {
    // One shared store is obtained through DataStoreRegistry under the same "properties_store"
    // name that the store itself uses.
    single {
        get<DataStoreRegistry>()
            .getOrCreate("properties_store", ::createStoreFor)
    }
}

/**
 * Factory handed to the registry; it reorders its arguments to match the PropertiesDataStore
 * constructor.
 */
private fun createStoreFor(
    context: Context,
    scope: CoroutineScope,
    json: Json
) = PropertiesDataStore(context, json, scope)
