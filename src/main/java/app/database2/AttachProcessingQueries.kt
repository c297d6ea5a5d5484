/*
 * Reads and writes one DbAttachProcessing row per key through a SQLDelight SqlDriver. insert binds
 * nine values in column order, runs an INSERT OR REPLACE, then emits the table name
 * "DbAttachProcessing". Each query returned by getByKey registers its listeners under that same
 * name, so those listeners are told of each insert. getByKey returns a lazy Query: the SELECT runs
 * only when the query is executed, and each cursor row is handed to a mapper.
 */
package app.database2

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class AttachProcessingQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun insert(
    key: String,
    sendAsFile: Boolean,
    compressed: Boolean,
    thumbKey: String?,
    thumbUri: String?,
    elsatro: String?,
    reqiresCompression: Boolean,
    requiresThumbnail: Boolean,
    requiresElsatro: Boolean,
  ) {
    // The nine placeholders and the parameter count 9 must match the indexes 0 to 8 that
    // bindInsert fills.
    driver.execute(-846_726_738, """
        |INSERT OR REPLACE INTO DbAttachProcessing
        |    (key, sendAsFile, compressed, thumbKey, thumbUri, elsatro,
        |    requiresCompression, requiresThumbnail, requiresElsatro)
        |VALUES
        |    (?, ?, ?, ?, ?, ?,
        |    ?, ?, ?)
        """.trimMargin(), 9, {
          // The reqiresCompression argument fills the requiresCompression slot at index 6.
          bindInsert(key, sendAsFile, compressed, thumbKey, thumbUri, elsatro, reqiresCompression,
              requiresThumbnail, requiresElsatro, this)
        })
    // This runs after the write, and the name it emits must equal the one used in addListener, or
    // live getByKey queries would not hear of the change.
    notifyQueries(-846_726_738, {emit ->
      emitInsertNotification(emit)
    })
  }

  /**
   * The constructor can serve as the mapper because its parameters follow the SELECT column order.
   */
  public fun getByKey(key: String): Query<AttachProcessingRecord> = getByKey(key, ::AttachProcessingRecord)

  /**
   * Columns are read by index in SELECT order. The !! reads throw NullPointerException if key or
   * any Boolean column comes back NULL, while thumbKey, thumbUri and elsatro pass null through.
   */
  public fun <T : Any> getByKey(key: String, mapper: (
    key: String,
    sendAsFile: Boolean,
    compressed: Boolean,
    thumbKey: String?,
    thumbUri: String?,
    elsatro: String?,
    requiresCompression: Boolean,
    requiresThumbnail: Boolean,
    requiresElsatro: Boolean,
  ) -> T): Query<T> = AttachProcessingByKeyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBoolean(1)!!,
      cursor.getBoolean(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getBoolean(6)!!,
      cursor.getBoolean(7)!!,
      cursor.getBoolean(8)!!
    )
  }

  private fun bindInsert(
    key: String,
    sendAsFile: Boolean,
    compressed: Boolean,
    thumbKey: String?,
    thumbUri: String?,
    elsatro: String?,
    requiresCompression: Boolean,
    requiresThumbnail: Boolean,
    requiresElsatro: Boolean,
    statement: SqlPreparedStatement,
  ) {
    // Indexes are zero-based and follow the column list of the INSERT.
    statement.bindString(0, key)
    statement.bindBoolean(1, sendAsFile)
    statement.bindBoolean(2, compressed)
    // A null thumbKey binds SQL NULL. The same applies to thumbUri and elsatro.
    statement.bindString(3, thumbKey)
    statement.bindString(4, thumbUri)
    statement.bindString(5, elsatro)
    statement.bindBoolean(6, requiresCompression)
    statement.bindBoolean(7, requiresThumbnail)
    statement.bindBoolean(8, requiresElsatro)
  }

  /**
   * It is an inner class so it can use the outer driver, and it stores key so each execution binds
   * the same value.
   */
  private inner class AttachProcessingByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * This listens on the table name, so any statement emitting "DbAttachProcessing" reaches this
     * query's listeners.
     */
    public override fun addListener(listener: Listener) {
      driver.addListener("DbAttachProcessing", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("DbAttachProcessing", listener = listener)
    }

    /**
     * The 1 is the placeholder count that bindKey fills at index 0.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_180_992_636,
        """SELECT DbAttachProcessing.key, DbAttachProcessing.sendAsFile, DbAttachProcessing.compressed, DbAttachProcessing.thumbKey, DbAttachProcessing.thumbUri, DbAttachProcessing.elsatro, DbAttachProcessing.requiresCompression, DbAttachProcessing.requiresThumbnail, DbAttachProcessing.requiresElsatro FROM DbAttachProcessing WHERE key = ?""",
        mapper, 1) {
          bindKey(this)
        }

    public override fun toString(): String = "DbAttachProcessing.sq:getByKey"

    private fun bindKey(statement: SqlPreparedStatement) {
      statement.bindString(0, key)
    }
  }

  private fun emitInsertNotification(emit: (String) -> Unit) {
    emit("DbAttachProcessing")
  }
}
