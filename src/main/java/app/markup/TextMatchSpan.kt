/*
 * Markup span that decides whether it applies to a given span text.
 */
package app.markup

interface TextMatchSpan : MarkupSpan {
	fun matchesText(spanText: String): Boolean
}
