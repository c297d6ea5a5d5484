/*
 * Holds one attachment value: id, type, key, uri, size and an optional rawKey.
 */
package app.database2

public data class AttachRecord(
  public val id: Long,
  public val type: String,
  public val key: String,
  public val uri: String,
  public val size: Long,
  public val rawKey: String?,
) {
  override fun toString(): String =
      "DbAttach(id=$id, type=$type, key=$key, uri=$uri, size=$size, rawKey=$rawKey)"
}
