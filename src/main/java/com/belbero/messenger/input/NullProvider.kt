/*
 * A single shared zero-argument function that returns null on every call.
 */
package com.belbero.messenger.input

internal object NullProvider : Function0<Nothing?> {
	override fun invoke() = null
}
