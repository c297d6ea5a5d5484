/*
 * Multi-choice answer that is empty while the collection of chosen strings is empty.
 */
package com.belbero.model.form.output

class StringArrayBlockOutput(
    val value: Collection<String>
) : BlockOutput {
    override val isEmpty: Boolean get() = value.isEmpty()
}
