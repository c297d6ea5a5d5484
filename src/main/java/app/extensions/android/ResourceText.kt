/*
 * Resolves a string resource id to text on first use and caches it, while equality and hash depend
 * only on the id.
 */
package app.extensions.android

import android.content.Context

/**
 * Simple [LazyText] that uses a \[StringRes\] to get a text.
 */
class ResourceText(
	private val resId: Int,
) : LazyText {

	private var cachedText: CharSequence? = null

	override fun resolve(context: Context): CharSequence? = when {
		// Id zero yields null and is never cached.
		resId == 0 -> null
		cachedText == null -> context.getString(resId).also { cachedText = it }
		else -> cachedText
	}

	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		return other is ResourceText && other.resId == resId
	}

	override fun hashCode(): Int {
		return resId
	}

}
