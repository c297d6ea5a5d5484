/*
 * Predicate that accepts only EditText instances; null and other types are rejected.
 */
package com.belbero.code.view

import android.widget.EditText

object EditTextFilter : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean =
        item is EditText
}
