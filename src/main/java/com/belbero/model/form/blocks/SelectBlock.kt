/*
 * Describes a serializable form field answered by choosing one of its options, yielding a string
 * output; label and validity checks use the InputBlock defaults.
 */
package com.belbero.model.form.blocks

import com.belbero.model.form.blocks.options.SelectOption
import com.belbero.model.form.output.BlockOutput
import com.belbero.model.form.output.StringBlockOutput
import kotlinx.serialization.Serializable

@Serializable
class SelectBlock(
  override val type: String,
  override val name: String,
  override val label: String,
  override val required: Boolean = false,
  override val hint: String? = null,
  val options: List<SelectOption>,
): InputBlock<StringBlockOutput> {

  override val labelWithRequired: String get() = super.labelWithRequired

  override fun isOutputValid(output: BlockOutput?): Boolean = super.isOutputValid(output)

  override fun prepareDefaultBlockOutput(): StringBlockOutput {
    // The first option flagged selected wins; if none is selected or there are no options, the
    // value is null.
    return StringBlockOutput(
      value = options.firstOrNull { it.selected }?.value
    )
  }

}
