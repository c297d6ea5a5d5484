/*
 * Markup span that reports whether it is a block; by default it is not.
 */
package app.markup

interface BlockSpan : MarkupSpan {
	fun isBlock(): Boolean = false
}
