/*
 * Orders map entries by key; a non-entry, a null key or a non-Comparable key fails its cast.
 */
package com.belbero.messenger.input

import java.util.Comparator

class ByEntryKey<T> : Comparator<T> {
	override fun compare(a: T, b: T) = compareValues(
		(a as Map.Entry<*, *>).key as Comparable<*>,
		(b as Map.Entry<*, *>).key as Comparable<*>
	)
}
