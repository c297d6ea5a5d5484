/*
 * Links pending message UUIDs to attachment keys in the DbPendingMessageAttach table. insertAttach
 * and deleteAttach change rows and then emit the table name. Both query classes register their
 * listeners under that same name, so either change reaches them. The two lookups are lazy Query
 * objects: getMessageUuidByAttachKey maps an attachment key to message UUIDs, and
 * getAttachKeysByMessageUuid lists a message's keys in ascending sortIndex order. Each row maps to
 * a single String taken from column 0.
 */
package app.database2

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class PendingMessageAttachQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The parameter count 3 matches the indexes 0 to 2 filled by bindInsert. REPLACE swaps out any
   * row that conflicts on a unique constraint instead of failing.
   */
  public fun insertAttach(attach: PendingMessageAttach) {
    driver.execute(859_816_000, """
        |INSERT OR REPLACE INTO DbPendingMessageAttach (messageUuid, attachKey, sortIndex) VALUES (?, ?, ?)
        """.trimMargin(), 3, {
          bindInsert(attach, this)
        })
    notifyQueries(859_816_000, {emit ->
      emitInsertNotification(emit)
    })
  }

  /**
   * This yields one String per matching row, so callers choose between single-row and list
   * execution.
   */
  public fun getMessageUuidByAttachKey(attachKey: String): Query<String> =
      MessageUuidByAttachKeyQuery(attachKey) { cursor ->
    mapMessageUuid(cursor)
  }

  public fun getAttachKeysByMessageUuid(messageUuid: String): Query<String> =
      AttachKeysByMessageUuidQuery(messageUuid) { cursor ->
    mapAttachKey(cursor)
  }

  /**
   * A row is removed only when both messageUuid and attachKey match. When nothing matches, no row
   * changes, but listeners are still notified.
   */
  public fun deleteAttach(messageUuid: String, attachKey: String) {
    driver.execute(708_150_066, """
        |DELETE FROM DbPendingMessageAttach
        |WHERE messageUuid = ?
        |    AND attachKey = ?
        """.trimMargin(), 2, {
          bindDelete(messageUuid, attachKey, this)
        })
    notifyQueries(708_150_066, {emit ->
      emitDeleteNotification(emit)
    })
  }

  private fun mapMessageUuid(cursor: SqlCursor): String {
    // The !! throws if the selected column is NULL.
    return cursor.getString(0)!!
  }

  private fun mapAttachKey(cursor: SqlCursor): String {
    return cursor.getString(0)!!
  }

  /**
   * The binding order is messageUuid and then attachKey, following the WHERE clause.
   */
  private fun bindDelete(
    messageUuid: String,
    attachKey: String,
    statement: SqlPreparedStatement,
  ) {
    statement.bindString(0, messageUuid)
    statement.bindString(1, attachKey)
  }

  private fun bindInsert(attach: PendingMessageAttach, statement: SqlPreparedStatement) {
    statement.bindString(0, attach.messageUuid)
    statement.bindString(1, attach.attachKey)
    // sortIndex is bound as a Long and later decides the order that getAttachKeysByMessageUuid
    // returns.
    statement.bindLong(2, attach.sortIndex)
  }

  /**
   * The query keeps attachKey so that each re-execution after a notification binds the same value.
   */
  private inner class MessageUuidByAttachKeyQuery<out T : Any>(
    public val attachKey: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * It uses the same table name as emitInsertNotification and emitDeleteNotification, so both
     * inserts and deletes reach this listener.
     */
    public override fun addListener(listener: Listener) {
      driver.addListener("DbPendingMessageAttach", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("DbPendingMessageAttach", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_592_677_488, """SELECT messageUuid FROM DbPendingMessageAttach WHERE attachKey = ?""",
        mapper, 1) {
          bindAttachKey(this)
        }

    public override fun toString(): String = "DbPendingMessageAttach.sq:getMessageUuidByAttachKey"

    private fun bindAttachKey(statement: SqlPreparedStatement) {
      statement.bindString(0, attachKey)
    }
  }

  private inner class AttachKeysByMessageUuidQuery<out T : Any>(
    public val messageUuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("DbPendingMessageAttach", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("DbPendingMessageAttach", listener = listener)
    }

    /**
     * Rows come back by ascending sortIndex. For example, keys a, b and c with sortIndex 2, 0 and
     * 1 return b, c, a.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-183_825_917,
        """SELECT attachKey FROM DbPendingMessageAttach WHERE messageUuid = ? ORDER BY sortIndex ASC""",
        mapper, 1) {
          bindMessageUuid(this)
        }

    public override fun toString(): String =
        "DbPendingMessageAttach.sq:getAttachKeysByMessageUuid"

    private fun bindMessageUuid(statement: SqlPreparedStatement) {
      statement.bindString(0, messageUuid)
    }
  }

  /**
   * Insert and delete emit the same name, so every listener on this table hears both kinds of
   * change.
   */
  private fun emitInsertNotification(emit: (String) -> Unit) {
    emit("DbPendingMessageAttach")
  }

  private fun emitDeleteNotification(emit: (String) -> Unit) {
    emit("DbPendingMessageAttach")
  }
}
