/*
 * Provides the SQLite database behind AppDatabase. AppDatabaseImpl hands out four query objects
 * that all share one driver. Its nested Schema either creates the version-6 tables for a new
 * database or upgrades an older one step by step, running caller callbacks at the versions they
 * ask for. Attachments live in DbAttach under a unique key. Processing rows and pending-message
 * links point at that key through cascading foreign keys, and pending messages are joined to their
 * attachments through DbPendingMessageAttach.
 */
package app.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.database3.AppDatabase
import app.database2.AttachProcessingQueries
import app.database2.AttachmentQueries
import app.database2.PendingMessageAttachQueries
import app.database2.PendingMessageQueries

/**
 * Transactions come from TransacterImpl over the same driver the query objects use.
 */
internal class AppDatabaseImpl(
    driver: SqlDriver
) : TransacterImpl(driver), AppDatabase {

    /**
     * Each query object is built once per database instance, and the getters below return that
     * same instance on every call.
     */
    private val attachQueries = AttachmentQueries(driver)
    private val attachProcessingQueries = AttachProcessingQueries(driver)
    private val pendingMessageQueries = PendingMessageQueries(driver)
    private val pendingMessageAttachQueries = PendingMessageAttachQueries(driver)

    override val attachmentQueries: AttachmentQueries
        get() = attachQueries

    /**
     * Go by the return types, not the property names: statements returns the attachment-processing
     * queries, transactor the pending-message queries, and queries the pending-message-attach
     * queries.
     */
    override val statements: AttachProcessingQueries
        get() = attachProcessingQueries

    override val transactor: PendingMessageQueries
        get() = pendingMessageQueries

    override val queries: PendingMessageAttachQueries
        get() = pendingMessageAttachQueries

    /**
     * AppDatabase::class.schema in Database.kt returns this object. SQLDelight compares version
     * with the stored one to choose between create for a new file and migrate for an older one.
     */
    object Schema : SqlSchema<QueryResult.Value<Unit>> {

        /**
         * Raising this needs a new guarded step in migrateVersion for the previous number, and
         * create must be updated to the new end state, or new and upgraded databases will differ.
         */
        override val version: Long
            get() = 6

        /**
         * Builds the latest layout in one pass, without running any migration step. DbAttach comes
         * first, and the later tables point at its key column.
         */
        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            // id is the row number. key and uri are each kept unique by the indexes created at the
            // end of create, and rawKey stays NULL unless a value is set.
            driver.execute(
                identifier = null,
                sql = """
                CREATE TABLE IF NOT EXISTS DbAttach(
                    id                  INTEGER PRIMARY KEY AUTOINCREMENT,
                    type                TEXT NOT NULL,

                    key                 TEXT NOT NULL,
                    uri                 TEXT NOT NULL,

                    size                INTEGER NOT NULL,
                    rawKey              TEXT DEFAULT NULL
                )
                """.trimIndent(),
                parameters = 0,
                binders = null
            )
            // Holds at most one processing row per attachment key. Deleting a DbAttach row deletes
            // its processing row, and changing the key carries the change over.
            driver.execute(
                identifier = null,
                sql = """
                CREATE TABLE DbAttachProcessing(
                    key                         TEXT NOT NULL,
                    sendAsFile                  INTEGER NOT NULL,

                    compressed                  INTEGER NOT NULL,
                    thumbKey                    TEXT,
                    thumbUri                    TEXT,
                    elsatro                   TEXT,

                    requiresCompression         INTEGER NOT NULL,
                    requiresThumbnail           INTEGER NOT NULL,
                    requiresElsatro           INTEGER NOT NULL,

                    PRIMARY KEY (key),
                    FOREIGN KEY (key) REFERENCES DbAttach(key)
                        ON UPDATE CASCADE
                        ON DELETE CASCADE
                )
                """.trimIndent(),
                parameters = 0,
                binders = null
            )
            // Only uuid is declared UNIQUE, and that is the column DbPendingMessageAttach
            // references. id has no NOT NULL, and SQLite accepts NULL in a composite primary key
            // column, so a row can exist with only its uuid set.
            driver.execute(
                identifier = null,
                sql = """
                CREATE TABLE IF NOT EXISTS DbPendingMessage(
                    id              INTEGER,
                    uuid            TEXT NOT NULL UNIQUE,

                    parentMessageId INTEGER,
                    userId          INTEGER NOT NULL,
                    chatId          INTEGER,
                    threadId        INTEGER,
                    threadMessageId INTEGER,

                    content         TEXT,
                    markup          TEXT NOT NULL,
                    createdAt       INTEGER NOT NULL,
                    state           TEXT NOT NULL,

                    lastModified    INTEGER NOT NULL,

                    PRIMARY KEY (id, uuid)
                )
                """.trimIndent(),
                parameters = 0,
                binders = null
            )
            // Links one pending message to its attachments. The key pair lets an attachment appear
            // only once per message, and sortIndex orders the attachments within a message.
            // Deleting either parent deletes the link, and a changed uuid or key is carried over.
            driver.execute(
                identifier = null,
                sql = """
                CREATE TABLE IF NOT EXISTS DbPendingMessageAttach(
                    messageUuid         TEXT NOT NULL,
                    attachKey           TEXT NOT NULL,
                    sortIndex           INTEGER NOT NULL,

                    PRIMARY KEY(messageUuid, attachKey),

                    FOREIGN KEY(messageUuid) REFERENCES DbPendingMessage(uuid)
                        ON DELETE CASCADE
                        ON UPDATE CASCADE,
                    FOREIGN KEY(attachKey) REFERENCES DbAttach(key)
                        ON DELETE CASCADE
                        ON UPDATE CASCADE
                )
                """.trimIndent(),
                parameters = 0,
                binders = null
            )
            // Besides blocking duplicate keys, this index supplies the uniqueness that SQLite
            // requires of DbAttach(key) as the parent of the foreign keys above.
            driver.execute(
                identifier = null,
                sql = """
                CREATE UNIQUE INDEX IF NOT EXISTS DbAttachKeyIndex ON DbAttach(key)
                """.trimIndent(),
                parameters = 0,
                binders = null
            )
            // Two attachments can never share a uri either.
            driver.execute(
                identifier = null,
                sql = """
                CREATE UNIQUE INDEX IF NOT EXISTS DbAttachUriIndex ON DbAttach(uri)
                """.trimIndent(),
                parameters = 0,
                binders = null
            )
            return QueryResult.Unit
        }

        /**
         * Upgrades in stages and stops before each callback so it sees the schema it expects.
         * Example: old 2, new 6, one callback with afterVersion 3. First migrateVersion(2, 4)
         * applies the blocks for 2 and 3. The callback then runs on the version-4 layout. Finally
         * migrateVersion(4, 6) applies the blocks for 4 and 5.
         */
        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion
        ): QueryResult.Value<Unit> {
            // Tracks how far the schema has been brought, so each later range starts where the
            // previous one ended.
            var lastVersion = oldVersion
            // Callbacks whose afterVersion lies outside [oldVersion, newVersion) are dropped, and
            // the rest run in ascending order. When two callbacks share an afterVersion, both run,
            // and the second is preceded by migrateVersion(v, v), which applies nothing.
            callbacks
                .filter { it.afterVersion in oldVersion until newVersion }
                .sortedBy { it.afterVersion }
                .forEach { callback ->
                    migrateVersion(
                        driver = driver,
                        oldVersion = lastVersion,
                        newVersion = callback.afterVersion + 1,
                    )
                    // The block sees the schema as of afterVersion + 1.
                    callback.block(driver)
                    lastVersion = callback.afterVersion + 1
                }
            // Applies whatever steps remain after the last callback, or the whole range when no
            // callback matched.
            if (lastVersion < newVersion) {
                migrateVersion(
                    driver = driver,
                    oldVersion = lastVersion,
                    newVersion = newVersion,
                )
            }
            return QueryResult.Unit
        }

        /**
         * Applies, in increasing order, every step k with oldVersion <= k < newVersion, and each
         * block moves the schema from k to k + 1. For example, (1, 6) runs all five blocks, and
         * (4, 4) runs none.
         */
        private fun migrateVersion(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
        ): QueryResult.Value<Unit> {
            // Version 1 to 2: adds rawKey to the table that is still named Attach, and existing
            // rows get NULL.
            if (oldVersion <= 1 && newVersion > 1) {
                driver.execute(
                    identifier = null,
                    sql = """
                    ALTER TABLE Attach ADD COLUMN rawKey TEXT DEFAULT NULL
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
            }
            // Version 2 to 3 rebuilds the attachment storage. It prunes and renames Attach to
            // DbAttach, drops Image, swaps the indexes, and creates the processing and
            // pending-message tables. Foreign-key enforcement is switched off here and back on at
            // the end of this block.
            if (oldVersion <= 2 && newVersion > 2) {
                driver.execute(
                    identifier = null,
                    sql = """
                    PRAGMA foreign_keys = 0
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                // Removes attachments whose Image row has a sizePreset other than 'FULL'. An
                // attachment with no Image row joins to NULL, the comparison is not true, and so
                // that row is kept.
                driver.execute(
                    identifier = null,
                    sql = """
                    DELETE FROM Attach WHERE id IN (
                        SELECT Attach.id FROM Attach
                        LEFT JOIN Image ON Attach.id = Image.id
                        WHERE Image.sizePreset != 'FULL'
                    )
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                // Keeps only the lowest id for each key, and the next statement does the same for
                // each uri. Both must run before the unique indexes below, whose creation fails on
                // duplicate values. Example: ids 4 and 9 with the same key leave only 4.
                driver.execute(
                    identifier = null,
                    sql = """
                    DELETE FROM Attach WHERE id NOT IN (
                        SELECT MIN(id) FROM Attach GROUP BY key
                    )
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                driver.execute(
                    identifier = null,
                    sql = """
                    DELETE FROM Attach WHERE id NOT IN (
                        SELECT MIN(id) FROM Attach GROUP BY uri
                    )
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                // change document type to other
                driver.execute(
                    identifier = null,
                    sql = """
                    UPDATE Attach SET type = 'other' WHERE type = 'document'
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                // Rows and ids keep their values, and only the table name changes.
                driver.execute(
                    identifier = null,
                    sql = """
                    ALTER TABLE Attach RENAME TO DbAttach
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                // Image has no use after the size filter above.
                driver.execute(
                    identifier = null,
                    sql = """
                    DROP TABLE Image
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                // The old indexes stay attached to the renamed table under their old names. They
                // are dropped here and recreated under the DbAttach names that create also uses.
                driver.execute(
                    identifier = null,
                    sql = """
                    DROP INDEX IF EXISTS AttachKeyIndex
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                driver.execute(
                    identifier = null,
                    sql = """
                    DROP INDEX IF EXISTS AttachUriIndex
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                driver.execute(
                    identifier = null,
                    sql = """
                    CREATE UNIQUE INDEX IF NOT EXISTS DbAttachKeyIndex ON DbAttach(key)
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                driver.execute(
                    identifier = null,
                    sql = """
                    CREATE UNIQUE INDEX IF NOT EXISTS DbAttachUriIndex ON DbAttach(uri)
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                // This DbAttachProcessing has only ON DELETE CASCADE. The version-3 step drops it
                // and recreates it with ON UPDATE CASCADE added.
                driver.execute(
                    identifier = null,
                    sql = """
                    CREATE TABLE DbAttachProcessing(
                        key                         TEXT NOT NULL,
                        sendAsFile                  INTEGER NOT NULL,

                        compressed                  INTEGER NOT NULL,
                        thumbKey                    TEXT,
                        thumbUri                    TEXT,
                        elsatro                   TEXT,

                        requiresCompression         INTEGER NOT NULL,
                        requiresThumbnail           INTEGER NOT NULL,
                        requiresElsatro           INTEGER NOT NULL,

                        PRIMARY KEY (key),
                        FOREIGN KEY (key) REFERENCES DbAttach(key) ON DELETE CASCADE
                    )
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                // Created with a lightning column that create lacks. The version-5 step rebuilds
                // the table without it. Because of IF NOT EXISTS, an existing DbPendingMessage is
                // left untouched.
                driver.execute(
                    identifier = null,
                    sql = """
                    CREATE TABLE IF NOT EXISTS DbPendingMessage(
                        id              INTEGER,
                        uuid            TEXT NOT NULL UNIQUE,

                        parentMessageId INTEGER,
                        userId          INTEGER NOT NULL,
                        chatId          INTEGER,
                        threadId        INTEGER,
                        threadMessageId INTEGER,

                        content         TEXT,
                        markup          TEXT NOT NULL,
                        lightning       INTEGER NOT NULL,
                        createdAt       INTEGER NOT NULL,
                        state           TEXT NOT NULL,

                        lastModified    INTEGER NOT NULL,

                        PRIMARY KEY (id, uuid)
                    )
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                // Has no sortIndex yet, which the version-4 step adds.
                driver.execute(
                    identifier = null,
                    sql = """
                    CREATE TABLE IF NOT EXISTS DbPendingMessageAttach(
                        messageUuid         TEXT NOT NULL,
                        attachKey           TEXT NOT NULL,

                        PRIMARY KEY(messageUuid, attachKey),

                        FOREIGN KEY(messageUuid) REFERENCES DbPendingMessage(uuid) ON DELETE CASCADE,
                        FOREIGN KEY(attachKey) REFERENCES DbAttach(key) ON DELETE CASCADE
                    )
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                driver.execute(
                    identifier = null,
                    sql = """
                    PRAGMA foreign_keys = 1
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
            }
            // Version 3 to 4: recreates DbAttachProcessing and DbPendingMessageAttach with ON
            // UPDATE CASCADE on every foreign key. The tables are dropped, not copied, so rows
            // they held are discarded.
            if (oldVersion <= 3 && newVersion > 3) {
                driver.execute(
                    identifier = null,
                    sql = """
                    DROP TABLE DbAttachProcessing
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                // This drop must come first, because the recreate below uses IF NOT EXISTS and
                // would otherwise keep the old definition.
                driver.execute(
                    identifier = null,
                    sql = """
                    DROP TABLE DbPendingMessageAttach
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                driver.execute(
                    identifier = null,
                    sql = """
                    CREATE TABLE DbAttachProcessing(
                        key                         TEXT NOT NULL,
                        sendAsFile                  INTEGER NOT NULL,

                        compressed                  INTEGER NOT NULL,
                        thumbKey                    TEXT,
                        thumbUri                    TEXT,
                        elsatro                   TEXT,

                        requiresCompression         INTEGER NOT NULL,
                        requiresThumbnail           INTEGER NOT NULL,
                        requiresElsatro           INTEGER NOT NULL,

                        PRIMARY KEY (key),
                        FOREIGN KEY (key) REFERENCES DbAttach(key)
                            ON UPDATE CASCADE
                            ON DELETE CASCADE
                    )
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                driver.execute(
                    identifier = null,
                    sql = """
                    CREATE TABLE IF NOT EXISTS DbPendingMessageAttach(
                        messageUuid         TEXT NOT NULL,
                        attachKey           TEXT NOT NULL,

                        PRIMARY KEY(messageUuid, attachKey),

                        FOREIGN KEY(messageUuid) REFERENCES DbPendingMessage(uuid)
                            ON DELETE CASCADE
                            ON UPDATE CASCADE,
                        FOREIGN KEY(attachKey) REFERENCES DbAttach(key)
                            ON DELETE CASCADE
                            ON UPDATE CASCADE
                    )
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
            }
            // Version 4 to 5: adds sortIndex to DbPendingMessageAttach.
            if (oldVersion <= 4 && newVersion > 4) {
                // SQLite requires a default when ALTER TABLE adds a NOT NULL column, so existing
                // rows first get 0.
                driver.execute(
                    identifier = null,
                    sql = """
                    ALTER TABLE DbPendingMessageAttach
                    ADD COLUMN sortIndex INTEGER NOT NULL DEFAULT 0
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                // Each existing link then gets its rowid, so the current row order becomes the
                // sort order and no two rows keep the same 0.
                driver.execute(
                    identifier = null,
                    sql = """
                    UPDATE DbPendingMessageAttach SET sortIndex = rowid
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
            }
            // Version 5 to 6 removes lightning from DbPendingMessage by rebuilding the table:
            // rename the old one, create the new one, copy every other column, then drop the old
            // one.
            if (oldVersion <= 5 && newVersion > 5) {
                driver.execute(
                    identifier = null,
                    sql = """
                    ALTER TABLE DbPendingMessage RENAME TO DbPendingMessage_old
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                // Same layout as in create, so new and upgraded databases end with matching
                // pending-message tables.
                driver.execute(
                    identifier = null,
                    sql = """
                    CREATE TABLE DbPendingMessage(
                        id              INTEGER,
                        uuid            TEXT NOT NULL UNIQUE,

                        parentMessageId INTEGER,
                        userId          INTEGER NOT NULL,
                        chatId          INTEGER,
                        threadId        INTEGER,
                        threadMessageId INTEGER,

                        content         TEXT,
                        markup          TEXT NOT NULL,
                        createdAt       INTEGER NOT NULL,
                        state           TEXT NOT NULL,

                        lastModified    INTEGER NOT NULL,

                        PRIMARY KEY (id, uuid)
                    )
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                // Both column lists are in the same order and leave out lightning, which is how
                // that column disappears. Ids and uuids keep their values.
                driver.execute(
                    identifier = null,
                    sql = """
                    INSERT INTO DbPendingMessage(
                        id, uuid,
                        parentMessageId, userId, chatId, threadId, threadMessageId,
                        content, markup, createdAt, state, lastModified
                    )
                    SELECT
                        id, uuid,
                        parentMessageId, userId, chatId, threadId, threadMessageId,
                        content, markup, createdAt, state, lastModified
                    FROM DbPendingMessage_old
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
                // Dropping the renamed copy leaves the rebuilt table as the only DbPendingMessage.
                driver.execute(
                    identifier = null,
                    sql = """
                    DROP TABLE DbPendingMessage_old
                    """.trimIndent(),
                    parameters = 0,
                    binders = null
                )
            }
            return QueryResult.Unit
        }
    }
}
