/*
 * Builds a Koin module with five singleton stores, each fetched from DataStoreRegistry.getOrCreate
 * under a key equal to the store's own file name. The factory lambda receives context, scope and
 * json from the registry. Koin resolves the registry only when a store is first requested.
 */
package app.store

import app.datastore2.DataStoreRegistry
import org.koin.core.module.Module
import org.koin.dsl.module

private val module: Module = module {
    single {
        get<DataStoreRegistry>().getOrCreate("s3_store") {
                context, scope, json -> S3Store(context = context, json = json, scope = scope)
        }
    }

    single {
        get<DataStoreRegistry>().getOrCreate("profile_store") {
            context, scope, json -> ProfileStore(context = context, json = json, scope = scope)
        }
    }

    single {
        get<DataStoreRegistry>().getOrCreate("id_token_store") {
            context, scope, json -> IdTokenStore(context = context, json = json, scope = scope)
        }
    }

    single {
        get<DataStoreRegistry>().getOrCreate("plan_store") {
                context, scope, json -> PlanStore(context = context, json = json, scope = scope)
        }
    }

    single {
        get<DataStoreRegistry>().getOrCreate("user_store") {
            context, scope, json -> UserStore(context = context, json = json, scope = scope)
        }
    }
}

/**
 * Returns the same module instance on every call, since module is a top-level val.
 */
fun getModule() = module
