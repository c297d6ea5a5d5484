/*
 * Lets callers write AppDatabase::class.schema or AppDatabase::class.newDatabase(driver) without
 * naming the internal AppDatabaseImpl.
 */
package app.database

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.database3.AppDatabase
import kotlin.reflect.KClass

val KClass<AppDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = AppDatabaseImpl.Schema

fun KClass<AppDatabase>.newDatabase(driver: SqlDriver): AppDatabase {
    return AppDatabaseImpl(driver)
}
