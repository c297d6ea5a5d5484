package app.database

import Y2.QueryResult
import Y2.SqlDriver
import Y2.SqlSchema
import app.database3.AppDatabase
import kotlin.reflect.KClass

/**
 * Gives access to the schema without naming the internal implementation class.
 */
val KClass<AppDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = AppDatabaseImpl.Schema

fun KClass<AppDatabase>.newDatabase(driver: SqlDriver): AppDatabase {
    return AppDatabaseImpl(driver)
}
