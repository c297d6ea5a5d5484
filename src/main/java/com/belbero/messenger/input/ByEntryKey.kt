package com.belbero.messenger.input

import Rg.s_2
import lh.i_2
import java.util.Comparator

/**
 * Casts each element unchecked, so any other type throws ClassCastException.
 */
class ByEntryKey<T> : Comparator<T> {
	override fun compare(a: T, b: T) = compareValues(
		((a as s_2<*, *>).c() as i_2).i(),
		((b as s_2<*, *>).c() as i_2).i()
	)
}
