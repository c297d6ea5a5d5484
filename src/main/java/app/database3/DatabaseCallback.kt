/*
 * This driver callback keeps the base create and migration handling and turns on SQLite foreign
 * key checks whenever a connection opens.
 */
package app.database3

import androidx.sqlite.db.SupportSQLiteDatabase
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

class DatabaseCallback(schema: SqlSchema<QueryResult.Value<Unit>>, vararg migrations: AfterVersion): AndroidSqliteDriver.Callback(schema, *migrations) {
    override fun onOpen(db: SupportSQLiteDatabase) {
        super.onOpen(db)
        // SQLite holds this setting per connection, so it must be set again on every open.
        db.execSQL("PRAGMA foreign_keys = 1;")
    }
}
