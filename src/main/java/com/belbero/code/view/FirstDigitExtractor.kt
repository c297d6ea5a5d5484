/*
 * Yields the EditText's first character if it is a digit, else a single space.
 */
package com.belbero.code.view

import android.widget.EditText

object FirstDigitExtractor : (EditText) -> CharSequence {
    override fun invoke(input: EditText) =
        input.text.toString().firstOrNull()?.takeIf(Char::isDigit)?.toString()
            ?: " "
}
