/*
 * Koin module that wires a single Android SQLite driver for the attaches.db file, one database
 * built on that driver, and factories that expose three of its query sets. getModule returns this
 * same module object.
 */
package app.database3

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.database2.AttachmentQueries
import app.database2.PendingMessageAttachQueries
import app.database2.PendingMessageQueries
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

private val module = module {
    single<SqlDriver> {
        AndroidSqliteDriver(
            schema = AppDatabase.schema, context = androidContext(), name = "attaches.db",
            callback = DatabaseCallback(AppDatabase.schema)
        )
    }

    single<AppDatabase> { AppDatabase.createDatabase(get()) }

    // Each factory call looks up the shared database, so every injected query object comes from
    // the single instance.
    factory<AttachmentQueries> { get<AppDatabase>().attachmentQueries }
    factory<PendingMessageQueries> { get<AppDatabase>().transactor }
    factory<PendingMessageAttachQueries> { get<AppDatabase>().queries }
}

fun getModule(): Module {
    return module
}
