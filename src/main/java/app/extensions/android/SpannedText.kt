/*
 * Builds styled text by running a caller-supplied lambda on an empty builder, then freezes the
 * result as a SpannedString.
 */
package app.extensions.android

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.SpannedString

/**
 * Text value with Spanning.
 */
class SpannedText<T>(
	private val source: T,
	private val spannable: (SpannableStringBuilder, Context, T) -> Unit,
) : LazyText {

	private var cachedText: CharSequence? = null

	override fun resolve(context: Context): CharSequence = when {
		// Cached after the first call, so later calls ignore their context.
		cachedText == null -> SpannableStringBuilder().apply { spannable(this, context, source) }.let(::SpannedString).also { cachedText = it }
		else -> cachedText!!
	}

	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		// The lambda is ignored, so equal sources compare equal.
		return other is SpannedText<*> && other.source == source
	}

	override fun hashCode(): Int {
		return source?.hashCode() ?: 0
	}

}
