/*
 * Text answer that counts as empty when it is null or the empty string.
 */
package com.belbero.model.form.output

class StringBlockOutput(
    val value: String?
) : BlockOutput {
    override val isEmpty: Boolean get() = value.isNullOrEmpty()
}
