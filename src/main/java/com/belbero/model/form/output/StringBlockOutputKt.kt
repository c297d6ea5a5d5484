/*
 * Builds a new text answer from the given value and ignores the receiver.
 */
package com.belbero.model.form.output

fun StringBlockOutput?.update(
    option: String?
): StringBlockOutput = StringBlockOutput(
    value = option
)
