/*
 * Reads and writes rows of the DbAttach table through a SQLDelight driver. Read methods come in
 * pairs: one builds an AttachRecord or SizeByTypeRecord, and the other passes the row's columns to
 * a caller's mapper. Both return a Query that runs its SQL each time results are requested and
 * listens on DbAttach. Write methods run their statement first and then call notifyQueries, so
 * listening queries re-run against the new data. insert notifies only DbAttach, while the update
 * and delete methods also notify DbAttachProcessing and DbPendingMessageAttach.
 */
package app.database2

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class AttachmentQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun getByKey(key: String): Query<AttachRecord> = getByKey(key) { _id, type, key_, uri,
      size, rawKey ->
    AttachRecord(
      _id,
      type,
      key_,
      uri,
      size,
      rawKey,
    )
  }

  /**
   * Cursor indexes 0 to 5 follow the SELECT order id, type, key, uri, size, rawKey. The !! reads
   * throw if any of the first five columns is NULL, while rawKey passes through as nullable.
   */
  public fun <T : Any> getByKey(key: String, mapper: (
    _id: Long,
    type_: String,
    key_: String,
    uri: String,
    size: Long,
    rawKey: String?,
  ) -> T): Query<T> = ByKeyQuery(key) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  /**
   * A row matches when either its key equals key or its uri equals uri, so one call can return two
   * different rows.
   */
  public fun getByKeyOrUri(key: String, uri: String): Query<AttachRecord> =
      getByKeyOrUri(key, uri) { _id, type, key_, uri_, size, rawKey ->
    AttachRecord(
      _id,
      type,
      key_,
      uri_,
      size,
      rawKey,
    )
  }

  public fun <T : Any> getByKeyOrUri(
    key: String,
    uri: String,
    mapper: (
      _id: Long,
      type_: String,
      key_: String,
      uri: String,
      size: Long,
      rawKey: String?,
    ) -> T,
  ): Query<T> = ByKeyOrUriQuery(key, uri) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  public fun getByKeys(keys: Collection<String>): Query<AttachRecord> = getByKeys(keys) { _id,
      type, key, uri, size, rawKey ->
    AttachRecord(
      _id,
      type,
      key,
      uri,
      size,
      rawKey,
    )
  }

  /**
   * Returns each row whose key is in keys; duplicate keys still yield a row once, because IN only
   * tests membership.
   */
  public fun <T : Any> getByKeys(keys: Collection<String>, mapper: (
    _id: Long,
    type_: String,
    key_: String,
    uri: String,
    size: Long,
    rawKey: String?,
  ) -> T): Query<T> = ByKeysQuery(keys) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  public fun getSizeByType(): Query<SizeByTypeRecord> = getSizeByType { sum, type ->
    SizeByTypeRecord(
      sum,
      type,
    )
  }

  /**
   * sum is read without !! because SQL sum() yields NULL for a group whose size values are all
   * NULL. Any notification naming DbAttach makes this query re-run.
   */
  public fun <T : Any> getSizeByType(mapper: (sum: Long?, type_: String) -> T):
      Query<T> = Query(-1280811599, arrayOf("DbAttach"), driver,
      "DbAttach.sq", "getSizeByType", "SELECT sum(size), type FROM DbAttach GROUP BY type") { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1)!!
    )
  }

  public fun insert(
    type: String,
    key: String,
    uri: String,
    size: Long,
    rawKey: String?,
  ) {
    // INSERT OR ABORT stops this statement on a constraint conflict, so no row is written. Bind
    // indexes are zero-based and follow the column list.
    driver.execute(1034050736, """
        |INSERT OR ABORT INTO DbAttach
        |    (type, key, uri, size, rawKey)
        |VALUES
        |    (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, type)
          bindString(1, key)
          bindString(2, uri)
          bindLong(3, size)
          bindString(4, rawKey)
        }
    // Only DbAttach listeners are told, so queries watching the other two tables do not re-run
    // after an insert.
    notifyQueries(1034050736) { emit ->
      emit("DbAttach")
    }
  }

  public fun deleteByUris(uris: Collection<String>) {
    // One placeholder per uri in the IN list
    val uriPlaceholders = createArguments(uris.size)
    // The SQL text depends on uris.size, so a null identifier makes the driver prepare the
    // statement afresh. For three uris, the IN list has three placeholders bound at indexes 0 to
    // 2.
    driver.execute(null, "DELETE FROM DbAttach WHERE uri IN $uriPlaceholders", uris.size) {
      uris.forEachIndexed { index, uri_ ->
            bindString(index + 0, uri_)
          }
    }
    notifyQueries(794221529) { emit ->
      emit("DbAttach")
      emit("DbAttachProcessing")
      emit("DbPendingMessageAttach")
    }
  }

  /**
   * Every row whose key equals originalKey gets the new key, uri and size; if no row matches,
   * nothing changes, but listeners are still notified.
   */
  public fun updateAttachment(
    compressedKey: String,
    uri: String,
    size: Long,
    originalKey: String,
  ) {
    driver.execute(1730297772, """
        |UPDATE DbAttach
        |    SET key = ?, uri = ?, size = ?
        |    WHERE key = ?
        """.trimMargin(), 4) {
          bindString(0, compressedKey)
          bindString(1, uri)
          bindLong(2, size)
          // originalKey binds last because it fills the WHERE placeholder, which comes after the
          // three SET values.
          bindString(3, originalKey)
        }
    notifyQueries(1730297772) { emit ->
      emit("DbAttach")
      emit("DbAttachProcessing")
      emit("DbPendingMessageAttach")
    }
  }

  public fun deleteAll() {
    // Removes every DbAttach row; the other two tables are notified, though this statement touches
    // only DbAttach.
    driver.execute(443384182, """DELETE FROM DbAttach""", 0)
    notifyQueries(443384182) { emit ->
      emit("DbAttach")
      emit("DbAttachProcessing")
      emit("DbPendingMessageAttach")
    }
  }

  public fun clearRawKey(key: String) {
    // Keeps the matching rows but sets their rawKey to NULL.
    driver.execute(19809611, "UPDATE DbAttach SET rawKey = NULL WHERE key = ?", 1) {
          bindString(0, key)
        }
    notifyQueries(19809611) { emit ->
      emit("DbAttach")
      emit("DbAttachProcessing")
      emit("DbPendingMessageAttach")
    }
  }

  /**
   * Stores key so that each run re-binds it. Listeners attach to DbAttach alone, which every write
   * method here notifies.
   */
  private inner class ByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1301428983,
        "SELECT DbAttach.id, DbAttach.type, DbAttach.key, DbAttach.uri, DbAttach.size, DbAttach.rawKey FROM DbAttach WHERE key = ?",
        mapper, 1) {
      bindString(0, key)
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbAttach", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbAttach", listener = listener)
    }

    override fun toString(): String = "DbAttach.sq:getByKey"
  }

  private inner class ByKeyOrUriQuery<out T : Any>(
    public val key: String,
    public val uri: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(139417856,
        "SELECT DbAttach.id, DbAttach.type, DbAttach.key, DbAttach.uri, DbAttach.size, DbAttach.rawKey FROM DbAttach WHERE key = ? OR uri = ?",
        mapper, 2) {
      // The binds follow the placeholder order in the WHERE clause: key first, then uri.
      bindString(0, key)
      bindString(1, uri)
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbAttach", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbAttach", listener = listener)
    }

    override fun toString(): String = "DbAttach.sq:getByKeyOrUri"
  }

  private inner class ByKeysQuery<out T : Any>(
    public val keys: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The placeholders are rebuilt on every run from keys.size, so each run has one slot per
      // key. The null identifier stops a prepared statement of another length from being reused.
      val keysPlaceholders = createArguments(keys.size)
      return driver.executeQuery(null,
          "SELECT DbAttach.id, DbAttach.type, DbAttach.key, DbAttach.uri, DbAttach.size, DbAttach.rawKey FROM DbAttach WHERE key IN $keysPlaceholders",
          mapper, keys.size) {
        keys.forEachIndexed { index, keys_ ->
                  bindString(index + 0, keys_)
                }
      }
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbAttach", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbAttach", listener = listener)
    }

    override fun toString(): String = "DbAttach.sq:getByKeys"
  }
}
