/*
 * Maps the rows of the DbPendingMessage table to PendingMessage objects and runs every read and
 * write on that table through the SqlDriver inherited from TransacterImpl. Each read is a Query
 * object that runs its SQL and feeds each cursor row to a mapper, so callers can build their own
 * type or take a PendingMessage. Each write runs one statement and then calls notifyQueries with
 * table names, so queries listening on "DbPendingMessage" are told to re-run. Where a chat, thread
 * or thread-message argument can be null, the SQL is built per call, switching "=" for "IS" so
 * that NULL columns still match.
 */
package app.database2

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Reads that live-update register their listener under "DbPendingMessage", the table name that
 * every write here emits to notifyQueries.
 */
public class PendingMessageQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * COUNT(*) always yields exactly one row, so reading column 0 with !! cannot meet an empty
   * result; the count covers all users and chats.
   */
  public fun countSendableMessages(): Query<Long> = Query(2_066_790_107, arrayOf("DbPendingMessage"),
      driver, "DbPendingMessage.sq", "countSendableMessages",
      "SELECT COUNT(*) FROM DbPendingMessage WHERE state = \"SENDING\"") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Builds the mapper that the caller's lambda receives: columns 0 to 11 arrive in SELECT-list
   * order, and columns 1, 3, 8, 9, 10 and 11 are forced non-null with !!, so a NULL in any of them
   * throws while the rows are read, not when the query is built.
   */
  public fun <T : Any> mapSelectByChat(
    chatId: Long?,
    threadId: Long?,
    threadMessageId: Long?,
    userId: Long,
    mapper: (
      id: Long?,
      uuid: String,
      parentMessageId: Long?,
      userId: Long,
      chatId: Long?,
      threadId: Long?,
      threadMessageId: Long?,
      content: String?,
      markup: String,
      createdAt: Long,
      state: String,
      lastModified: Long,
    ) -> T,
  ): Query<T> = ByChatQuery(chatId, threadId, threadMessageId, userId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!
    )
  }

  /**
   * Returns the chat's pending rows as PendingMessage, oldest first (ORDER BY createdAt ASC in
   * ByChatQuery); passing null for chatId, threadId or threadMessageId matches rows where that
   * column is NULL, not any value.
   */
  public fun selectByChat(
    chatId: Long?,
    threadId: Long?,
    threadMessageId: Long?,
    userId: Long,
  ): Query<PendingMessage> = mapSelectByChat(chatId, threadId, threadMessageId, userId) { id, uuid,
      parentMessageId, userId_, chatId_, threadId_, threadMessageId_, content, markup, createdAt,
      state, lastModified ->
    PendingMessage(
      id,
      uuid,
      parentMessageId,
      userId_,
      chatId_,
      threadId_,
      threadMessageId_,
      content,
      markup,
      createdAt,
      state,
      lastModified
    )
  }

  /**
   * Same column mapping as mapSelectByChat, but only rows whose lastModified equals the newest
   * lastModified above the given threshold within the same chat key are returned (see
   * LastUpdatedByChatQuery).
   */
  public fun <T : Any> mapSelectLastUpdatedByChat(
    chatId: Long?,
    threadId: Long?,
    threadMessageId: Long?,
    userId: Long,
    lastModified: Long,
    mapper: (
      id: Long?,
      uuid: String,
      parentMessageId: Long?,
      userId: Long,
      chatId: Long?,
      threadId: Long?,
      threadMessageId: Long?,
      content: String?,
      markup: String,
      createdAt: Long,
      state: String,
      lastModified: Long,
    ) -> T,
  ): Query<T> = LastUpdatedByChatQuery(chatId, threadId, threadMessageId, userId,
      lastModified) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!
    )
  }

  /**
   * Lets a caller poll for changes: passing the last lastModified it saw yields only the rows
   * touched after it. With rows at 10, 20, 20 and a threshold of 15, both rows at 20 come back;
   * with a threshold of 25, none do.
   */
  public fun selectLastUpdatedByChat(
    chatId: Long?,
    threadId: Long?,
    threadMessageId: Long?,
    userId: Long,
    lastModified: Long,
  ): Query<PendingMessage> = mapSelectLastUpdatedByChat(chatId, threadId, threadMessageId, userId,
      lastModified) { id, uuid, parentMessageId, userId_, chatId_, threadId_, threadMessageId_,
      content, markup, createdAt, state, lastModified_ ->
    PendingMessage(
      id,
      uuid,
      parentMessageId,
      userId_,
      chatId_,
      threadId_,
      threadMessageId_,
      content,
      markup,
      createdAt,
      state,
      lastModified_
    )
  }

  /**
   * The subquery groups the "SENDING" rows by (chatId, threadId, threadMessageId, userId) and
   * keeps each group's earliest createdAt; the join then picks the rows at that time. Plain "=" is
   * false when both sides are NULL, hence the OR IS NULL pairs on the three nullable keys.
   * Example: SENDING rows for chat 5 created at 100 and 200 give one result, the row at 100. Two
   * rows sharing the earliest createdAt both come back.
   */
  public fun <T : Any> mapSelectNextSendable(mapper: (
    id: Long?,
    uuid: String,
    parentMessageId: Long?,
    userId: Long,
    chatId: Long?,
    threadId: Long?,
    threadMessageId: Long?,
    content: String?,
    markup: String,
    createdAt: Long,
    state: String,
    lastModified: Long,
  ) -> T): Query<T> = Query(-1_600_382_076, arrayOf("DbPendingMessage"), driver,
      "DbPendingMessage.sq", "getNextSendableMessageForEachChat", """
  |SELECT m1.id, m1.uuid, m1.parentMessageId, m1.userId, m1.chatId, m1.threadId, m1.threadMessageId, m1.content, m1.markup, m1.createdAt, m1.state, m1.lastModified FROM DbPendingMessage m1
  |JOIN (
  |    SELECT chatId, threadId, threadMessageId, userId, MIN(createdAt) AS minCreatedAt
  |    FROM DbPendingMessage
  |    WHERE state = "SENDING"
  |    GROUP BY chatId, threadId, threadMessageId, userId
  |) m2
  |    ON (m1.chatId = m2.chatId
  |        OR (m1.chatId IS NULL AND m2.chatId IS NULL))
  |    AND (m1.threadId = m2.threadId
  |        OR (m1.threadId IS NULL AND m2.threadId IS NULL))
  |    AND (m1.threadMessageId = m2.threadMessageId
  |        OR (m1.threadMessageId IS NULL AND m2.threadMessageId IS NULL))
  |    AND m1.userId = m2.userId
  |    AND m1.createdAt = m2.minCreatedAt
  """.trimMargin(), mapper = { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!
    )
  })

  /**
   * Yields at most one head row per chat key unless createdAt values tie, which suits sending
   * chats in parallel while keeping each chat's own order.
   */
  public fun selectNextSendableForEachChat(): Query<PendingMessage> = mapSelectNextSendable { id, uuid,
      parentMessageId, userId, chatId, threadId, threadMessageId, content, markup, createdAt,
      state, lastModified ->
    PendingMessage(
      id,
      uuid,
      parentMessageId,
      userId,
      chatId,
      threadId,
      threadMessageId,
      content,
      markup,
      createdAt,
      state,
      lastModified
    )
  }

  /**
   * Uses the same column positions and !! rules as the other mappers; the query is keyed on uuid
   * only, so its result is as many rows as share that uuid.
   */
  public fun <T : Any> mapSelectByUuid(uuid: String, mapper: (
    id: Long?,
    uuid: String,
    parentMessageId: Long?,
    userId: Long,
    chatId: Long?,
    threadId: Long?,
    threadMessageId: Long?,
    content: String?,
    markup: String,
    createdAt: Long,
    state: String,
    lastModified: Long,
  ) -> T): Query<T> = ByUuidQuery(uuid) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getLong(11)!!
    )
  }

  /**
   * Wraps mapSelectByUuid with the PendingMessage constructor; the lambda's uuid_ is the column
   * value and uuid is the argument.
   */
  public fun selectByUuid(uuid: String): Query<PendingMessage> = mapSelectByUuid(uuid) { id, uuid_,
      parentMessageId, userId, chatId, threadId, threadMessageId, content, markup, createdAt, state,
      lastModified ->
    PendingMessage(
      id,
      uuid_,
      parentMessageId,
      userId,
      chatId,
      threadId,
      threadMessageId,
      content,
      markup,
      createdAt,
      state,
      lastModified
    )
  }

  /**
   * Binds all 12 columns by position in the order the INSERT lists them, then tells listeners on
   * "DbPendingMessage" so open reads re-run.
   */
  public fun insert(DbPendingMessage: PendingMessage) {
    driver.execute(1_482_938_139,
        "INSERT INTO DbPendingMessage (id, uuid, parentMessageId, userId, chatId, threadId, threadMessageId, content, markup, createdAt, state, lastModified) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        12) {
          bindLong(0, DbPendingMessage.id)
          bindString(1, DbPendingMessage.uuid)
          bindLong(2, DbPendingMessage.parentMessageId)
          bindLong(3, DbPendingMessage.userId)
          bindLong(4, DbPendingMessage.chatId)
          bindLong(5, DbPendingMessage.threadId)
          bindLong(6, DbPendingMessage.threadMessageId)
          bindString(7, DbPendingMessage.content)
          bindString(8, DbPendingMessage.markup)
          bindLong(9, DbPendingMessage.createdAt)
          bindString(10, DbPendingMessage.state)
          bindLong(11, DbPendingMessage.lastModified)
        }
    notifyQueries(1_482_938_139, { emit ->
      emit("DbPendingMessage")
    })
  }

  /**
   * Moves every row with the given threadMessageId to the new chatId and threadId, for all users.
   * A null threadMessageId switches the WHERE to "IS ?", so the rows whose threadMessageId is NULL
   * are the ones moved. The SQL text varies with that argument, so the statement identifier is
   * null.
   */
  public fun updateChatThread(
    chatId: Long?,
    threadId: Long?,
    threadMessageId: Long?,
  ) {
    driver.execute(null, """
        |UPDATE DbPendingMessage
        |SET chatId = ?, threadId = ?
        |WHERE threadMessageId ${ if (threadMessageId == null) "IS" else "=" } ?
        """.trimMargin(), 3) {
          // Binding order must follow the placeholders: the two SET values first, then the WHERE
          // value.
          bindLong(0, chatId)
          bindLong(1, threadId)
          bindLong(2, threadMessageId)
        }
    // Listeners on "DbPendingMessage" and on "DbPendingMessageAttach" are both notified.
    notifyQueries(-116_856_087, { emit ->
      emit("DbPendingMessage")
      emit("DbPendingMessageAttach")
    })
  }

  /**
   * Only lastModified changes; setting it to now makes the row the newest for
   * selectLastUpdatedByChat when a caller's threshold is below now.
   */
  public fun updateLastModified(now: Long, uuid: String) {
    driver.execute(-815_772_961, """
        |UPDATE DbPendingMessage
        |SET lastModified = ?
        |WHERE uuid = ?
        """.trimMargin(), 2) {
          bindLong(0, now)
          bindString(1, uuid)
        }
    notifyQueries(-815_772_961, { emit ->
      emit("DbPendingMessage")
      emit("DbPendingMessageAttach")
    })
  }

  /**
   * Removes every pending row of one chat key for one user; nullable keys select NULL columns, as
   * in selectByChat.
   */
  public fun deleteByChat(
    chatId: Long?,
    threadId: Long?,
    threadMessageId: Long?,
    userId: Long,
  ) {
    // A NULL column only matches with IS, so the operator follows the argument
    driver.execute(null, """
        |DELETE FROM DbPendingMessage
        |WHERE chatId ${ if (chatId == null) "IS" else "=" } ?
        |    AND threadId ${ if (threadId == null) "IS" else "=" } ?
        |    AND threadMessageId ${ if (threadMessageId == null) "IS" else "=" } ?
        |    AND userId = ?
        """.trimMargin(), 4) {
          bindLong(0, chatId)
          bindLong(1, threadId)
          bindLong(2, threadMessageId)
          bindLong(3, userId)
        }
    notifyQueries(1_331_173_564, { emit ->
      emit("DbPendingMessage")
      emit("DbPendingMessageAttach")
    })
  }

  /**
   * Like deleteByChat, but only rows whose state is in the given collection are removed, so rows
   * in other states stay.
   */
  public fun deleteByChatAndStates(
    chatId: Long?,
    threadId: Long?,
    threadMessageId: Long?,
    userId: Long,
    states: Collection<String>,
  ) {
    // createArguments returns a parenthesised list of states.size placeholders, placed after the
    // IN; the total argument count is therefore 4 plus states.size.
    val stateIndexes = createArguments(count = states.size)
    // The identifier is null because both the IS or "=" choices and the placeholder count vary per
    // call.
    driver.execute(null, """
        |DELETE FROM DbPendingMessage
        |WHERE chatId ${ if (chatId == null) "IS" else "=" } ?
        |    AND threadId ${ if (threadId == null) "IS" else "=" } ?
        |    AND threadMessageId ${ if (threadMessageId == null) "IS" else "=" } ?
        |    AND userId = ?
        |    AND state IN $stateIndexes
        """.trimMargin(), 4 + states.size) {
          bindLong(0, chatId)
          bindLong(1, threadId)
          bindLong(2, threadMessageId)
          bindLong(3, userId)
          // the states follow the four fixed arguments
          states.forEachIndexed { index, state_ ->
              bindString(4 + index, state_)
          }
        }
    notifyQueries(-1_903_695_402, { emit ->
      emit("DbPendingMessage")
      emit("DbPendingMessageAttach")
    })
  }

  /**
   * Deletes by uuid only, across all chats and users.
   */
  public fun deleteByUuid(uuid: String) {
    driver.execute(1_331_722_527, "DELETE FROM DbPendingMessage WHERE uuid = ?", 1) {
          bindString(0, uuid)
        }
    notifyQueries(1_331_722_527, { emit ->
      emit("DbPendingMessage")
      emit("DbPendingMessageAttach")
    })
  }

  /**
   * Clears every pending row of one user, whatever its chat or state.
   */
  public fun deleteByUser(userId: Long) {
    driver.execute(1_331_720_495, "DELETE FROM DbPendingMessage\nWHERE userId = ?", 1) {
          bindLong(0, userId)
        }
    notifyQueries(1_331_720_495, { emit ->
      emit("DbPendingMessage")
      emit("DbPendingMessageAttach")
    })
  }

  /**
   * Moves every row in fromState to toState at once, for all users and chats, and stamps each with
   * the same now; if toState equals fromState, only lastModified changes.
   */
  public fun updateStateByState(
    toState: String,
    now: Long,
    fromState: String,
  ) {
    driver.execute(2_018_831_369, """
        |UPDATE DbPendingMessage
        |SET state = ?, lastModified = ?
        |WHERE state = ?
        """.trimMargin(), 3) {
          bindString(0, toState)
          bindLong(1, now)
          bindString(2, fromState)
        }
    notifyQueries(2_018_831_369, { emit ->
      emit("DbPendingMessage")
      emit("DbPendingMessageAttach")
    })
  }

  /**
   * Sets the state of the rows with this uuid and stamps lastModified, which also makes them
   * visible to selectLastUpdatedByChat with thresholds below now.
   */
  public fun updateStateByUuid(
    state: String,
    now: Long,
    uuid: String,
  ) {
    driver.execute(-1_320_288_957, """
        |UPDATE DbPendingMessage
        |SET state = ?, lastModified = ?
        |WHERE uuid = ?
        """.trimMargin(), 3) {
          bindString(0, state)
          bindLong(1, now)
          bindString(2, uuid)
        }
    notifyQueries(-1_320_288_957, { emit ->
      emit("DbPendingMessage")
      emit("DbPendingMessageAttach")
    })
  }

  /**
   * Overwrites every column but id and uuid for the row with this uuid; uuid is bound last, as
   * argument 10, because it sits in the WHERE after the ten SET placeholders.
   */
  public fun updateMessage(
    parentMessageId: Long?,
    userId: Long,
    chatId: Long?,
    threadId: Long?,
    threadMessageId: Long?,
    content: String?,
    markup: String,
    createdAt: Long,
    state: String,
    lastModified: Long,
    uuid: String,
  ) {
    driver.execute(1_827_884_331, """
        |UPDATE DbPendingMessage
        |SET
        |    parentMessageId = ?,
        |    userId = ?,
        |    chatId = ?,
        |    threadId = ?,
        |    threadMessageId = ?,
        |    content = ?,
        |    markup = ?,
        |    createdAt = ?,
        |    state = ?,
        |    lastModified = ?
        |WHERE uuid = ?
        """.trimMargin(), 11) {
          bindLong(0, parentMessageId)
          bindLong(1, userId)
          bindLong(2, chatId)
          bindLong(3, threadId)
          bindLong(4, threadMessageId)
          bindString(5, content)
          bindString(6, markup)
          bindLong(7, createdAt)
          bindString(8, state)
          bindLong(9, lastModified)
          bindString(10, uuid)
        }
    notifyQueries(1_827_884_331, { emit ->
      emit("DbPendingMessage")
      emit("DbPendingMessageAttach")
    })
  }

  /**
   * Keeps the four arguments as fields so execute can rebuild the SQL on every run, with the IS or
   * "=" choice made afresh from those values.
   */
  private inner class ByChatQuery<out T : Any>(
    public val chatId: Long?,
    public val threadId: Long?,
    public val threadMessageId: Long?,
    public val userId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listener registration is keyed by table name, so any write that emits "DbPendingMessage"
     * wakes this query, whichever chat it touched.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbPendingMessage", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbPendingMessage", listener = listener)
    }

    /**
     * The identifier is null since the text changes with the null arguments. Binding null with "IS
     * ?" matches NULL columns; binding a value with "= ?" matches that value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DbPendingMessage.id, DbPendingMessage.uuid, DbPendingMessage.parentMessageId, DbPendingMessage.userId, DbPendingMessage.chatId, DbPendingMessage.threadId, DbPendingMessage.threadMessageId, DbPendingMessage.content, DbPendingMessage.markup, DbPendingMessage.createdAt, DbPendingMessage.state, DbPendingMessage.lastModified FROM DbPendingMessage
    |WHERE chatId ${ if (chatId == null) "IS" else "=" } ?
    |    AND threadId ${ if (threadId == null) "IS" else "=" } ?
    |    AND threadMessageId ${ if (threadMessageId == null) "IS" else "=" } ?
    |    AND userId = ?
    |ORDER BY createdAt ASC
    """.trimMargin(), mapper, 4) {
      bindLong(0, chatId)
      bindLong(1, threadId)
      bindLong(2, threadMessageId)
      bindLong(3, userId)
    }

    override fun toString(): String = "DbPendingMessage.sq:getByChat"
  }

  /**
   * Holds the uuid so each re-run after a notification binds the same key.
   */
  private inner class ByUuidQuery<out T : Any>(
    public val uuid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbPendingMessage", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbPendingMessage", listener = listener)
    }

    /**
     * This SQL is fixed, so unlike the chat queries it passes a non-null identifier to
     * executeQuery.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(882_150_406, """
    |SELECT DbPendingMessage.id, DbPendingMessage.uuid, DbPendingMessage.parentMessageId, DbPendingMessage.userId, DbPendingMessage.chatId, DbPendingMessage.threadId, DbPendingMessage.threadMessageId, DbPendingMessage.content, DbPendingMessage.markup, DbPendingMessage.createdAt, DbPendingMessage.state, DbPendingMessage.lastModified FROM DbPendingMessage WHERE uuid = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, uuid)
    }

    override fun toString(): String = "DbPendingMessage.sq:getByUuid"
  }

  /**
   * Holds the chat key and the lastModified threshold; the threshold filters only inside the
   * subquery, not the outer rows directly.
   */
  private inner class LastUpdatedByChatQuery<out T : Any>(
    public val chatId: Long?,
    public val threadId: Long?,
    public val threadMessageId: Long?,
    public val userId: Long,
    public val lastModified: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbPendingMessage", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbPendingMessage", listener = listener)
    }

    /**
     * The correlated subquery finds, for the outer row's own chat key, the highest lastModified
     * above the threshold; it compares with IS, so NULL keys pair with NULL. If no row is above
     * the threshold, the subquery gives NULL, the outer "=" is never true, and the result is
     * empty.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DbPendingMessage.id, DbPendingMessage.uuid, DbPendingMessage.parentMessageId, DbPendingMessage.userId, DbPendingMessage.chatId, DbPendingMessage.threadId, DbPendingMessage.threadMessageId, DbPendingMessage.content, DbPendingMessage.markup, DbPendingMessage.createdAt, DbPendingMessage.state, DbPendingMessage.lastModified FROM DbPendingMessage
    |WHERE chatId ${ if (chatId == null) "IS" else "=" } ?
    |    AND threadId ${ if (threadId == null) "IS" else "=" } ?
    |    AND threadMessageId ${ if (threadMessageId == null) "IS" else "=" } ?
    |    AND userId = ?
    |    AND lastModified = (
    |        SELECT m2.lastModified
    |        FROM DbPendingMessage m2
    |        WHERE m2.lastModified > ?
    |            AND m2.chatId IS DbPendingMessage.chatId
    |            AND m2.threadId IS DbPendingMessage.threadId
    |            AND m2.threadMessageId IS DbPendingMessage.threadMessageId
    |            AND m2.userId = DbPendingMessage.userId
    |        ORDER BY lastModified DESC
    |        LIMIT 1
    |    )
    """.trimMargin(), mapper, 5) {
      // Argument 4 is the threshold used in the subquery; the first four fill the outer WHERE in
      // order.
      bindLong(0, chatId)
      bindLong(1, threadId)
      bindLong(2, threadMessageId)
      bindLong(3, userId)
      bindLong(4, lastModified)
    }

    override fun toString(): String = "DbPendingMessage.sq:getLastUpdatedByChat"
  }
}
