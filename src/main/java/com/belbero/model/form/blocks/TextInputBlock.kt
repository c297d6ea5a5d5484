/*
 * Describes a serializable free-text form field with optional length bounds, producing a string
 * output. Bounds left unset widen to 0 and Int.MAX_VALUE, and the limit checks compare the entered
 * text's length against them.
 */
package com.belbero.model.form.blocks

import com.belbero.model.form.output.BlockOutput
import com.belbero.model.form.output.StringBlockOutput
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class TextInputBlock(
  override val type: String,
  override val name: String,
  override val label: String,
  override val required: Boolean = false,
  override val hint: String? = null,
  val placeholder: String? = null,
  val multiline: Boolean = false,
  @SerialName("initial_value")
  val initialValue: String? = null,
  @SerialName("min_length")
  val minLength: Int? = null,
  @SerialName("max_length")
  val maxLength: Int? = null,
): InputBlock<StringBlockOutput> {

  val adjustedMaxLength: Int
    get() = maxLength ?: Int.MAX_VALUE

  val adjustedMinLength: Int
    get() = minLength ?: 0

  override val labelWithRequired: String
    get() = super.labelWithRequired

  fun isOutputOutsideLimits(output: StringBlockOutput?): Boolean {
    return isOutputTooShort(output) || isOutputTooLong(output)
  }

  fun isOutputTooLong(output: StringBlockOutput?): Boolean {
    // A null output or null value counts as length 0, so it is never too long.
    return (output?.value ?: "").length > adjustedMaxLength
  }

  fun isOutputTooShort(output: StringBlockOutput?): Boolean {
    // Length 0 fails whenever minLength is positive; for example, minLength 2 with no value is too
    // short.
    return (output?.value ?: "").length < adjustedMinLength
  }

  override fun isOutputValid(output: BlockOutput?): Boolean = super.isOutputValid(output)

  override fun prepareDefaultBlockOutput(): StringBlockOutput {
    // The starting value stays null when initialValue is unset.
    return StringBlockOutput(value = initialValue)
  }

}
