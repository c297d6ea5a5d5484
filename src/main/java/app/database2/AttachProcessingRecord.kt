/*
 * Holds one DbAttachProcessing row as read by getByKey. The field order follows the SELECT
 * columns, so its constructor works as the row mapper.
 */
package app.database2

public data class AttachProcessingRecord(
  public val key: String,
  public val sendAsFile: Boolean,
  public val compressed: Boolean,
  public val thumbKey: String?,
  public val thumbUri: String?,
  public val elsatro: String?,
  public val requiresCompression: Boolean,
  public val requiresThumbnail: Boolean,
  public val requiresElsatro: Boolean,
) {
  /**
   * The text is labelled DbAttachProcessing rather than with the class name.
   */
  override fun toString(): String =
      "DbAttachProcessing(key=$key, sendAsFile=$sendAsFile, compressed=$compressed, thumbKey=$thumbKey" +
          ", thumbUri=$thumbUri, elsatro=$elsatro, requiresCompression=$requiresCompression" +
          ", requiresThumbnail=$requiresThumbnail, requiresElsatro=$requiresElsatro)"
}
