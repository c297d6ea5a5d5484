/*
 * Pairs a type with a nullable summed size, printed as GetSizeByType.
 */
package app.database2

public data class SizeByTypeRecord(
  public val sum: Long?,
  public val type: String,
) {
  override fun toString(): String = "GetSizeByType(sum=$sum, type=$type)"
}
