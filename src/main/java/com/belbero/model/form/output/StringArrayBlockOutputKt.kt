/*
 * Toggles one option by removing it when it is already selected and appending it otherwise; a null
 * receiver starts from an empty list.
 */
package com.belbero.model.form.output

fun StringArrayBlockOutput?.update(
    option: String
): StringArrayBlockOutput {
    val selected = this?.value ?: emptyList()
    val values = when (selected.contains(option)) {
        true -> selected - option
        else -> selected + option
    }
    return StringArrayBlockOutput(values)
}
