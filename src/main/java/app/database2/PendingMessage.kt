/*
 * Holds one DbPendingMessage row as an immutable value. id, the parent, chat and thread
 * references, and content may be null, while uuid, userId, markup, state and both timestamps are
 * always set.
 */
package app.database2

public data class PendingMessage(
  public val id: Long?,
  public val uuid: String,
  public val parentMessageId: Long?,
  public val userId: Long,
  public val chatId: Long?,
  public val threadId: Long?,
  public val threadMessageId: Long?,
  public val content: String?,
  public val markup: String,
  public val createdAt: Long,
  public val state: String,
  public val lastModified: Long,
) {
  /**
   * The text uses the table name DbPendingMessage rather than the class name and prints content in
   * full.
   */
  override fun toString(): String =
      "DbPendingMessage(id=" + id + ", uuid=" + uuid + ", parentMessageId=" + parentMessageId +
      ", userId=" + userId + ", chatId=" + chatId + ", threadId=" + threadId +
      ", threadMessageId=" + threadMessageId + ", content=" + content + ", markup=" + markup +
      ", createdAt=" + createdAt + ", state=" + state + ", lastModified=" + lastModified + ")"
}
