/*
 * Declares the database handle, which groups four query sets under one transacter. Its companion
 * hands out the schema and builds an instance from a driver.
 */
package app.database3

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.database.newDatabase
import app.database.schema
import app.database2.AttachProcessingQueries
import app.database2.AttachmentQueries
import app.database2.PendingMessageAttachQueries
import app.database2.PendingMessageQueries

interface AppDatabase : Transacter {
    val queries: PendingMessageAttachQueries
    val transactor: PendingMessageQueries
    val attachmentQueries: AttachmentQueries
    val statements: AttachProcessingQueries

    companion object {
        val schema: SqlSchema<QueryResult.Value<Unit>>
            get() = AppDatabase::class.schema

        /**
         * Both companion members delegate to extension helpers on the interface's class, so
         * callers need only this type.
         */
        fun createDatabase(driver: SqlDriver): AppDatabase {
            return AppDatabase::class.newDatabase(driver)
        }
    }
}
