/*
 * Orders spans by their start offset in the given Editable, in ascending order; spans with equal
 * starts compare as equal.
 */
package com.belbero.messenger.input

import android.text.Editable
import java.util.Comparator

class ByEditableOffset(private val editable: Editable) : Comparator<RichEditText.RangedSpan<*>> {
	override fun compare(a: RichEditText.RangedSpan<*>, b: RichEditText.RangedSpan<*>) = compareValues(
		a.start(editable), b.start(editable)
	)
}
