/*
 * Registers one shared DataStoreRegistry with Koin and one SimpleDataStore taken from it under the
 * key "simple_store".
 */
package app.datastore2

import org.koin.core.module.Module
import org.koin.dsl.module

val dataStoreModule: Module = module {
    single<DataStoreRegistry> { DataStoreRegistry() }

    single<SimpleDataStore> {
        val registry = get<DataStoreRegistry>()
        registry.getOrCreate(key = "simple_store", block = { context, scope, json ->
            SimpleDataStore(context, json, scope)
        })
    }
}
