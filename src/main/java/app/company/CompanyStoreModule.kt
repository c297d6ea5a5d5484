/*
 * Registers one CompanyStore, obtained through DataStoreRegistry under the same "company_store"
 * key as its file name.
 */
package app.company

import app.datastore2.DataStoreRegistry
import org.koin.dsl.module

val companyStoreModule = module {
    single<CompanyStore> {
        get<DataStoreRegistry>().getOrCreate("company_store") { context, scope, json ->
            CompanyStore(context, json, scope)
        }
    }
}
