/*
 * Links a pending message, by uuid, to one attachment key with a sortIndex value.
 */
package app.database2

public data class PendingMessageAttach(
  public val messageUuid: String,
  public val attachKey: String,
  public val sortIndex: Long,
) {
  override fun toString(): String =
      "DbPendingMessageAttach(messageUuid=" + messageUuid + ", attachKey=" + attachKey +
      ", sortIndex=" + sortIndex + ")"
}
