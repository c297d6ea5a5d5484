package app.extensions.android

import android.content.Context

/**
 * Lazy way to get a [CharSequence] from a [Context].
 */
interface LazyText {

	/**
	 * May return null, for example a ResourceText built with id 0.
	 */
	abstract fun resolve(context: Context): CharSequence?

}
